/*
 * Screen for changing the signed-in user's password. The save handler checks the three fields in
 * order and stops at the first problem. It then builds a "$"-joined parameter string with MD5
 * hashes of the old and new passwords and sends it through an AsyncTask to one of two web-service
 * methods, chosen by user type. onPostExecute runs on the main thread: it accepts only
 * brace-containing responses that contain "ChangePassword", reads errmsg and result from the JSON,
 * and closes the screen on success.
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

/**
 * 功能描述：修改密码类
 *
 */

public class ChangePasswordViewActivity extends BaseActivity {

    /**
     * Gives access to the logged-in user, whose ID, name and type the save handler reads.
     */
    private AppShare ashare;

    //顶部返回按钮
    private Button  btnTopReturn;

    //原密码
    private EditText edtOldPassword;

    //新密码
    private EditText edtNewPassword;

    //确认新密码
    private EditText edtNewPasswordOk;

    //保存按钮
    private Button  btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password_view);

        ashare = (AppShare) getApplicationContext();

        //顶部返回按钮结束当前界面操作
        btnTopReturn = (Button) findViewById(R.id.btTopReturn);
        btnTopReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordViewActivity.this.finish();
            }
        });


        edtOldPassword = (EditText) findViewById(R.id.edtOldPassword);
        edtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
        edtNewPasswordOk = (EditText) findViewById(R.id.edtNewPasswordOk);

        btnSave = (Button) findViewById(R.id.btnSave);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Input is trimmed, so a field holding only spaces counts as empty.
                String oldpass = edtOldPassword.getText().toString().trim();
                String newpass = edtNewPassword.getText().toString().trim();
                String newpassOk = edtNewPasswordOk.getText().toString().trim();
                String executeid = ashare.getmUserInfo().getUsername();

                // Each empty field shows its own hint text as the prompt, checking old, new and
                // then confirm, and stops at the first one.
                if (oldpass.length() <= 0) {
                    ToastUtil.showToast(getApplicationContext(), edtOldPassword.getHint().toString());
                    return;
                }

                if (newpass.length() <= 0) {
                    ToastUtil.showToast(getApplicationContext(), edtNewPassword.getHint().toString());
                    return;
                }

                // Only the new password goes through StringUtil.isRight; when it returns false,
                // the save stops here without a toast of its own.
                if (StringUtil.isRight(getApplicationContext(), newpass) == false) {
                    return;
                }

                if (newpassOk.length() <= 0) {
                    ToastUtil.showToast(getApplicationContext(), edtNewPasswordOk.getHint().toString());
                    return;
                }

                // The two fields are compared after trimming, so "abc " and "abc" match.
                if (newpass.equals(newpassOk) == false) {
                    ToastUtil.showToast(getApplicationContext(), "新密码与确认密码不一致，请重新输入");
                    return;
                }

                // Fields in order: user ID, MD5 of the old password, MD5 of the new one, username,
                // a fixed literal and the platform tag "android". For example, user 12 named alice
                // produces "12$<md5 old>$<md5 new>$alice$…$android".
                StringBuilder paras = new StringBuilder();
                paras.append(ashare.getmUserInfo().getUserid()).append("$");
                paras.append(StringUtil.getMD5(oldpass)).append("$");
                paras.append(StringUtil.getMD5(newpass)).append("$");
                paras.append(executeid).append("$");
                paras.append("127.0.0.1").append("$");
                paras.append("android");

                LoadChangePasswordDataTask loadChangePasswordDataTask = new LoadChangePasswordDataTask();

                // User type "3" calls xbd_UserInfoChange; every other type calls xbd_ManagerChange
                // with the same parameters.
                if (ashare.getmUserInfo().getUsertype().equals("3"))
                {
                    loadChangePasswordDataTask.execute("xbd_UserInfoChange", paras.toString());
                } else {
                    loadChangePasswordDataTask.execute("xbd_ManagerChange", paras.toString());
                }
            }
        });

    }

    class LoadChangePasswordDataTask extends AsyncTask<String, Integer, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... param) {
            // param[0] is the web-service method name and param[1] the "$"-joined payload; the
            // call runs off the main thread.
            return HttpWebServicesPost.GetFromWsData(param[0], param[1]);
        }

        @SuppressLint("LongLogTag")
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A null result is reported as a network error.
            if (result == null) {
                ToastUtil.showErrorToast(getApplicationContext(),getApplicationContext().getString(R.string.errorstate) + " : " + getApplicationContext().getString(R.string.networderror));
                return;
            }
            Log.i("LoadChangePasswordDataTask", result);
            // A response without both braces is dropped silently, with no message to the user.
            if (result.contains("{") && result.contains("}")) {

            } else {
                return;
            }
            // The response must also contain the text "ChangePassword", or it is ignored.
            if (result.contains("ChangePassword") == false) {
                return;
            }

            //解析json得到相关值
            JSONObject json = null;
            String errmsg = null;
            try {
                json = new JSONObject(result);
                // If parsing fails, the exception message is used as errmsg, so the failure branch
                // shows it to the user.
                errmsg = json.getString("errmsg");
            } catch (JSONException e) {
                e.printStackTrace();
                errmsg = e.getMessage();
            }

            // An empty errmsg means the server accepted the call; only a result of "1" then counts
            // as success.
            if(errmsg.length() == 0) {
                String ret = "";
                try {
                    ret = json.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (ret.equals("1")) {
                    ToastUtil.showErrorToast(getApplicationContext(),"修改成功");
                    ChangePasswordViewActivity.this.finish();
                } else {
                    ToastUtil.showErrorToast(getApplicationContext(),"修改失败");
                }
            } else {
                // On a server error, all three fields are cleared so the user re-enters
                // everything.
                edtOldPassword.setText("");
                edtNewPassword.setText("");
                edtNewPasswordOk.setText("");
                ToastUtil.showErrorToast(getApplicationContext(),"修改失败,错误信息:" + errmsg);
            }
        }
    }
}
