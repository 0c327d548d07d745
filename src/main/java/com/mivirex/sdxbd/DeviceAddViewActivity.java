/*
 * Screen for adding a device to the user's account by its number. savedata trims and checks the
 * input, then joins the device number and username with "$". It disables the save button and sends
 * the string to xbd_DeviceInfoAdd on an AsyncTask. onPostExecute turns the button back on, ignores
 * replies without braces or without "DeviceInfoViewAdd", and reads errmsg and result from the
 * JSON. It shows a toast and closes the screen only when result is "1".
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivirex.sdxbd.Unit.StringUtil;
import com.mivirex.sdxbd.Unit.ToastUtil;
import com.mivirex.sdxbd.db.HttpWebServicesPost;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 功能描述：用户添加设备参数类
 *
 */
public class DeviceAddViewActivity extends BaseActivity {
    /**
     * Used only to read the logged-in username that is sent with the request.
     */
    private AppShare ashare;

    //顶部返回按钮
    private Button btnTopReturn;
    //编辑框
    private EditText edtDeviceno;
    //保存按钮
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add_view);

        ashare = (AppShare) getApplicationContext();

        //顶部返回按钮结束当前界面操作
        btnTopReturn = (Button) findViewById(R.id.btTopReturn);
        btnTopReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceAddViewActivity.this.finish();
            }
        });

        edtDeviceno = (EditText) findViewById(R.id.edtDeviceno);

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                savedata();
            }
        });
    }

    /**
     * Checks input and starts the request; it returns early, with the button still enabled,
     * whenever a check fails.
     */
    private void savedata() {
        String deviceno = edtDeviceno.getText().toString().trim();
        String executeid = ashare.getmUserInfo().getUsername();

        // Input is trimmed, so a device number made only of spaces is treated as empty and the
        // field's hint is shown.
        if (deviceno.length() <= 0) {
            ToastUtil.showToast(getApplicationContext(), edtDeviceno.getHint().toString());
            return;
        }

        // The device number must pass the same StringUtil.isRight check that the password screen
        // applies to a new password.
        if (StringUtil.isRight(getApplicationContext(), deviceno) == false) {
            return;
        }
        //添加设备
        StringBuilder paras = new StringBuilder();
        // Fields in order: device number, username, a fixed literal and "android". For example,
        // device A100 added by alice gives "A100$alice$…$android".
        paras.append(deviceno).append("$");
        paras.append(executeid).append("$");
        paras.append("127.0.0.1").append("$");
        paras.append("android");

        // Disabled before the task starts, so a second tap cannot send a duplicate request while
        // this one is running.
        btnSave.setEnabled(false);
        new LoadDeviceAddDataTask().execute("xbd_DeviceInfoAdd", paras.toString());
    }

    class LoadDeviceAddDataTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {
            return HttpWebServicesPost.GetFromWsData(param[0], param[1]);
        }

        @Override
        @SuppressLint("LongLogTag")
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Turned back on before any early return, so the button is usable again after every
            // outcome, including a null result.
            btnSave.setEnabled(true);

            if (result == null) {
                ToastUtil.showErrorToast(getApplicationContext(), getApplicationContext().getString(R.string.errorstate) + " : " + getApplicationContext().getString(R.string.networderror));
                return;
            }

            Log.i("LoadDeviceCreateDataTask", result);

            if (result.contains("{") && result.contains("}")) {

            } else {
                return;
            }

            // The reply is accepted only if it contains "DeviceInfoViewAdd", which is different
            // from the method name that was called.
            if (result.contains("DeviceInfoViewAdd") == false) {
                return;
            }

            //解析json得到相关值
            JSONObject json = null;
            String errmsg = null;
            try {
                json = new JSONObject(result);
                // If parsing fails, the exception message becomes errmsg and ends up in the
                // failure toast.
                errmsg = json.getString("errmsg");
            } catch (JSONException e) {
                e.printStackTrace();
                errmsg = e.getMessage();
            }

            // Success needs both an empty errmsg and a result of "1"; any other result shows a
            // plain failure toast.
            if(errmsg.length() == 0) {
                String ret = "";
                try {
                    ret = json.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (ret.equals("1")) {
                    // The toast uses the activity as its context and is shown just before the
                    // screen finishes.
                    ToastUtil.showErrorToast(DeviceAddViewActivity.this,"添加成功");
                    DeviceAddViewActivity.this.finish();
                } else {
                    ToastUtil.showErrorToast(DeviceAddViewActivity.this,"添加失败");
                }
            } else {
                ToastUtil.showErrorToast(DeviceAddViewActivity.this,"添加失败,错误信息:" + errmsg);
            }
        }
    }
}
