/*
 * A two-step registration screen backed by a remote web service. Step one takes a device number,
 * and step two takes a login name and a code. Button clicks post handler messages, and the handler
 * runs the check or the save on the main thread. Each of these starts an AsyncTask that sends a
 * method name and one "$"-joined parameter string through HttpWebServicesPost.GetFromWsData. The
 * task then reads the JSON reply's "errmsg" and "result" fields. The device check must succeed
 * (result "1") before initLay(1) reveals the fields and button needed to register.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mivirex.sdxbd.Unit.StringUtil;
import com.mivirex.sdxbd.Unit.ToastUtil;
import com.mivirex.sdxbd.db.HttpWebServicesPost;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这是注册界面
 **/
public class RegisterViewActivity extends Activity {
    private Button btnTopReturn;
    private LinearLayout layItem01;
    private LinearLayout layItem02;
    private LinearLayout layItem03;
    private LinearLayout layItem04;

    private EditText edtDeviceNo;
    private EditText edtLogin;
    private EditText edtXorcode;

    private Button btnRegister;
    private Button btnBack;
    private Button btnNext;
    private Button btnXorcode;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    checkDeviceNO();
                    break;
                case 2:
                    saveData();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_view);

        btnTopReturn = (Button) findViewById(R.id.btTopReturn);
        btnTopReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // initLay shows layItem01 and layItem02 for step one, and layItem03 and layItem04 for step
        // two.
        layItem01 = (LinearLayout) findViewById(R.id.layItem01);
        layItem02 = (LinearLayout) findViewById(R.id.layItem02);
        layItem03 = (LinearLayout) findViewById(R.id.layItem03);
        layItem04 = (LinearLayout) findViewById(R.id.layItem04);

        edtDeviceNo = (EditText) findViewById(R.id.edtDeviceNo);
        edtLogin = (EditText) findViewById(R.id.edtLogin);
        edtXorcode = (EditText) findViewById(R.id.edtXorcode);

        btnRegister = (Button) findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Message 2 leads to saveData.
                RegisterViewActivity.this.handler.sendEmptyMessage(2);

            }
        });

        btnNext = (Button) findViewById(R.id.btnNext);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnXorcode = (Button) findViewById(R.id.btnXorcode);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Message 1 leads to checkDeviceNO, whose task moves the screen to step two only
                // if the server accepts the number.
                RegisterViewActivity.this.handler.sendEmptyMessage(1);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back to step one without clearing any field, so the typed values stay in
                // place for the next attempt.
                initLay(0);
            }
        });
        btnXorcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // The screen always opens on step one.
        initLay(0);
    }


    /**
     * 切换显示：0 为输入设备编号步骤，其它为填写注册信息步骤
     **/
    private void initLay(int type) {
        // Both groups are set on every call so exactly one step is visible; 0 selects step one and
        // any other value selects step two.
        if (type == 0) {
            layItem01.setVisibility(View.VISIBLE);
            layItem02.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.VISIBLE);

            layItem03.setVisibility(View.GONE);
            layItem04.setVisibility(View.GONE);
            btnRegister.setVisibility(View.GONE);
            btnBack.setVisibility(View.GONE);
        } else {
            layItem01.setVisibility(View.GONE);
            layItem02.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);

            layItem03.setVisibility(View.VISIBLE);
            layItem04.setVisibility(View.VISIBLE);
            btnRegister.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.VISIBLE);
        }

    }

    private void checkDeviceNO() {
        String strDeviceNo = this.edtDeviceNo.getText().toString().trim();
        // The trimmed number must be longer than 8 characters; "12345678" (8) is rejected with its
        // hint text as the message, while a 9-character value goes on.
        if (strDeviceNo.length() <= 8) {
            ToastUtil.showToast(this.getApplicationContext(),
                    edtDeviceNo.getHint().toString());
            return;
        }
        // Stops when StringUtil.isRight returns false; this method shows nothing more in that
        // case.
        if (!StringUtil.isRight(this.getApplicationContext(), strDeviceNo)) {
            return;
        }

        String strParams = "admin";
        strParams += "$";
        strParams += "127.0.0.1";
        strParams += "$";
        strParams += "android";


        // The request runs off the main thread; LoadCheckDeviceNODataTask.onPostExecute decides
        // whether to switch to step two.
        new LoadCheckDeviceNODataTask().execute("xbd_UserInfoCheckDeviceNo",
                strDeviceNo + "$" + strParams);


    }

    private void saveData() {
        String strLogin = this.edtLogin.getText().toString().trim();
        String strPassword = "123456";
        strPassword=StringUtil.getMD5(strPassword);


        String strDeviceNo = this.edtDeviceNo.getText().toString().trim();
        String strXorcode = this.edtXorcode.getText().toString().trim();
        // The checks run in order: login not empty, login passes isRight, code not empty, code
        // passes isRight; the first failure stops the save.
        if (strLogin.length() <= 0) {
            ToastUtil.showToast(this.getApplicationContext(),
                    this.edtLogin.getHint().toString());
            return;
        }
        if (!StringUtil.isRight(this.getApplicationContext(), strLogin)) {
            return;
        }
        if (strXorcode.length() <= 0) {
            ToastUtil.showToast(this.getApplicationContext(),
                    edtXorcode.getHint().toString());
            return;
        }
        if (!StringUtil.isRight(this.getApplicationContext(), strXorcode)) {
            return;
        }

        String strParams = strLogin;// 用户名称
        strParams += "$";
        strParams += strPassword;// 密码需要进行md5加密
        strParams += "$";
        strParams += strDeviceNo;// 设备编号
        strParams += "$";
        strParams += strLogin;
        strParams += "$";

        strParams += strXorcode;
        strParams += "$";
        strParams += "admin";
        strParams += "$";
        strParams += "127.0.0.1";
        strParams += "$";
        strParams += "android";

        // The reply is handled in LoadRegisterDataTask.onPostExecute.
        new LoadRegisterDataTask().execute("xbd_UserInfoRegister", strParams);
    }

    /**
     * Posts the method name (params[0]) and the parameter string (params[1]) in doInBackground,
     * then reports the outcome as a toast on the main thread.
     */
    class LoadRegisterDataTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {

            return HttpWebServicesPost
                    .GetFromWsData(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            JSONObject jobj = null;

            // A null reply is treated as no response and shows the errorstate and networderror
            // strings joined by " : ".
            if (result == null) {
                ToastUtil.showErrorToast(
                        RegisterViewActivity.this.getApplicationContext(),
                        RegisterViewActivity.this.getApplicationContext().getString(R.string.errorstate) + " : "
                                + RegisterViewActivity.this.getApplicationContext().getString(R.string.networderror));
                return;
            }

            Log.i("LoadRegisterDataTask", result);
            // A reply without braces, or without the "UserInfoViewRegister" marker, ends here with
            // no message to the user.
            if (!result.contains("{") || !result.contains("}")) {
                return;
            }
            if (!result.contains("UserInfoViewRegister")) {
                return;
            }

            // If parsing fails, the exception message becomes errmsg, so the reply falls into the
            // failure branch below.
            String errmsg = null;
            try {
                jobj = new JSONObject(result);
                errmsg = jobj.getString("errmsg");
            } catch (JSONException e) {
                e.printStackTrace();
                errmsg = e.getMessage();
            }
            // An empty errmsg means the service reported no error; only a "result" equal to "1"
            // then counts as success, and a missing "result" leaves strmsg empty, which counts as
            // failure.
            if (errmsg.length() == 0) {
                String strmsg = "";
                try {
                    strmsg = jobj.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (strmsg.equals("1")) {
                    ToastUtil.showErrorToast(RegisterViewActivity.this, "注册成功");
                } else {
                    ToastUtil.showErrorToast(RegisterViewActivity.this, "注册失败");
                }
            } else {
                ToastUtil.showErrorToast(RegisterViewActivity.this,
                        "注册失败,错误信息:" + errmsg);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }

    /**
     * Works like LoadRegisterDataTask but checks for the "UserInfoCheckDeviceViewGet" marker, and
     * on success switches the screen instead of showing a toast.
     */
    class LoadCheckDeviceNODataTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {

            return HttpWebServicesPost
                    .GetFromWsData(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            JSONObject jobj = null;

            // A null reply shows the same network error message as the register task.
            if (result == null) {
                ToastUtil.showErrorToast(
                        RegisterViewActivity.this.getApplicationContext(),
                        RegisterViewActivity.this.getApplicationContext().getString(R.string.errorstate) + " : "
                                + RegisterViewActivity.this.getApplicationContext().getString(R.string.networderror));
                return;
            }

            Log.i("LoadRegisterDataTask", result);
            if (!result.contains("{") || !result.contains("}")) {
                return;
            }
            // Replies from other service methods are ignored, so the screen stays on step one.
            if (!result.contains("UserInfoCheckDeviceViewGet")) {
                return;
            }

            // A parse failure puts the exception text into errmsg, which is then shown in the
            // device-number error toast.
            String errmsg = null;
            try {
                jobj = new JSONObject(result);
                errmsg = jobj.getString("errmsg");
            } catch (JSONException e) {
                e.printStackTrace();
                errmsg = e.getMessage();
            }
            if (errmsg.length() == 0) {
                String strmsg = "";
                try {
                    strmsg = jobj.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only "1" moves the screen to step two; any other value shows the device-number
                // error with the empty errmsg appended.
                if (strmsg.equals("1")) {
                    initLay(1);
                } else {
                    ToastUtil.showErrorToast(RegisterViewActivity.this,
                            "设备编号输入有误，或者不存在,错误信息:" + errmsg);
                }
            } else {
                ToastUtil.showErrorToast(RegisterViewActivity.this,
                        "设备编号输入有误，或者不存在,错误信息:" + errmsg);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }
}
