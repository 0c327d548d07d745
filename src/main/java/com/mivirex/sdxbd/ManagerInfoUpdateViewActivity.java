/*
 * Shows the signed-in manager's profile in read-only fields and opens a password-change screen on
 * request. On creation LoadGetManagerInfoDetailTask asks the detail service for the user id, and
 * its reply fills the fields and stores companyid and idcard. saveData sends those two values back
 * unchanged. It validates the text fields and posts one '$'-joined string through
 * LoadManagerInfoUpdateDataTask. That task's reply shows the outcome as a toast and closes the
 * screen on success. Both tasks run the web call in the background and handle the reply on the UI
 * thread.
 */
package com.mivirex.sdxbd;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.mivirex.sdxbd.Unit.StringUtil;
import com.mivirex.sdxbd.Unit.ToastUtil;
import com.mivirex.sdxbd.db.HttpWebServicesPost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerInfoUpdateViewActivity extends BaseActivity {

	private Button btnTopReturn;
	private EditText edtNickname;
	private EditText edtName;
	private Spinner sprSex;
	private EditText edtTelphone;
	private EditText edtEmail;
	private EditText edtRemarks;
	private Button btnSave;
	private Button btnChangePassword;

	/**
	 * Application object cast to AppShare; it supplies the logged-in user's id and username to
	 * both requests.
	 */
	private AppShare ashare;

	/**
	 * Spinner labels: position 0 is saved as sex "1" and any other position as "2". The detail
	 * reply maps "1" or an empty value back to position 0.
	 */
	private static String[] mSex = { "男", "女" };

	private ArrayAdapter<String> adapter;

	/**
	 * Set from the detail reply's "companyids" and sent back as-is by saveData. It stays empty if
	 * no row has arrived yet.
	 */
	private String companyid = "";
	/**
	 * Set from the detail reply's "idcard" and sent back as-is by saveData, in the eighth '$'
	 * slot.
	 */
	public String idcard = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manager_info_update_view);

		// The cast throws ClassCastException unless the manifest's application class is AppShare.
		ashare = (AppShare) this.getApplicationContext();

		btnTopReturn = (Button) findViewById(R.id.btTopReturn);
		btnTopReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		edtNickname = (EditText) findViewById(R.id.edtNickname);
		edtName = (EditText) findViewById(R.id.edtName);
		edtTelphone = (EditText) findViewById(R.id.edtTelphone);

		sprSex = (Spinner) findViewById(R.id.sprSex);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mSex);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sprSex.setAdapter(adapter);
		sprSex.setOnItemSelectedListener(new SpinnerSelectedListener());
		sprSex.setVisibility(View.VISIBLE);

		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtRemarks = (EditText) findViewById(R.id.edtRemarks);

		// Every field starts disabled, so together with the hidden save button the screen only
		// displays data.
		edtNickname.setEnabled(false);
		edtName.setEnabled(false);
		edtTelphone.setEnabled(false);
		sprSex.setEnabled(false);
		edtEmail.setEnabled(false);
		edtRemarks.setEnabled(false);

		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling only spans the synchronous checks in saveData, because the update task
				// finishes after the button is enabled again.
				btnSave.setEnabled(false);

				saveData();

				btnSave.setEnabled(true);
			}
		});
		btnSave.setVisibility(View.GONE);

		btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
		btnChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ManagerInfoUpdateViewActivity.this,
						ChangePasswordViewActivity.class);
				startActivity(intent);
			}
		});

		// Runs last, after every view is bound, because the task's onPostExecute writes into those
		// views.
		getData();
	}

	/**
	 * The int user id becomes the request's only argument through string concatenation.
	 */
	private void getData() {
		LoadGetManagerInfoDetailTask lgmf = new LoadGetManagerInfoDetailTask();
		lgmf.execute(new String[] {
				"xbd_ManagerInfoDetail",
				ashare.getmUserInfo().getUserid() + "" });
	}

	/**
	 * Checks stop at the first failure. An empty nickname or telephone shows that field's hint as
	 * a toast, and a false from StringUtil.isRight on any of the five fields also returns. Name,
	 * email and remark may be empty.
	 */
	private void saveData() {
		String nickname = edtNickname.getText().toString().trim();
		String name = edtName.getText().toString().trim();
		// Position 0 gives "1" and any other position gives "2".
		String sex = "1";
		if (sprSex.getSelectedItemPosition() != 0) {
			sex = "2";
		}
		String telphone = edtTelphone.getText().toString().trim();
		String email = edtEmail.getText().toString().trim();
		String remark = edtRemarks.getText().toString().trim();
		String uname = ashare.getmUserInfo().getUsername();
		if (nickname.length() <= 0) {
			ToastUtil.showToast(this.getApplicationContext(), edtNickname
					.getHint().toString());
			return;
		}
		if (!StringUtil.isRight(this.getApplicationContext(), nickname))
			return;

		if (telphone.length() <= 0) {
			ToastUtil.showToast(this.getApplicationContext(), edtTelphone
					.getHint().toString());
			return;
		}
		if (!StringUtil.isRight(this.getApplicationContext(), telphone))
			return;

		if (!StringUtil.isRight(this.getApplicationContext(), name))
			return;

		if (!StringUtil.isRight(this.getApplicationContext(), email))
			return;

		if (!StringUtil.isRight(this.getApplicationContext(), remark))
			return;

		int userid = ashare.getmUserInfo().getUserid();
		String companyid2 = companyid;
		String idcard2 = idcard;

		LoadManagerInfoUpdateDataTask ldt = new LoadManagerInfoUpdateDataTask();
		// Slot order is userid, companyid, nickname, email, telphone, name, sex, idcard, remark,
		// uname, then two fixed values. With user 7 and an empty companyid, the string starts
		// "7$$" and then the nickname.
		ldt.execute(new String[] {
				"xbd_ManagerUpdate2",
				(userid + "$" + companyid2 + "$" + nickname + "$" + email + "$"
						+ telphone + "$" + name + "$" + sex + "$" + idcard2
						+ "$" + remark + "$" + uname + "$127.0.0.1$android") });
	}

	/**
	 * Both callbacks are empty; the selection is only read from the spinner when saving.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
				long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	/**
	 * params[0] is the service name and params[1] its single argument, as passed by getData.
	 */
	class LoadGetManagerInfoDetailTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint("LongLogTag")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A null reply is reported as a network error toast, and nothing is filled in.
			if (result == null) {
				String strError = getApplicationContext().getString(
						R.string.errorstate)
						+ " : "
						+ getApplicationContext().getString(
								R.string.networderror);
				ToastUtil.showErrorToast(getApplicationContext(), strError);
				return;
			}
			Log.i("LoadGetManagerInfoDetailTask", result);

			// A reply without this marker or without braces is dropped silently before any
			// parsing.
			if (!(result.contains("ManagerInfoDetailViewGet"))) {
				return;
			}

			if (!result.contains("{") || !result.contains("}")) {
				return;
			}

			JSONObject mJson = null;
			String errmsg = null;
			// If parsing or the errmsg lookup throws, errmsg takes the exception's message instead
			// of the server's.
			try {
				mJson = new JSONObject(result);
				errmsg = mJson.getString("errmsg");
			} catch (JSONException e) {
				e.printStackTrace();
				errmsg = e.getMessage();
			}
			// Only an empty errmsg lets the fields be filled.
			if (errmsg.length() != 0)
				return;
			// A missing "total" leaves count at 0, which returns below.
			int count = 0;
			try {
				count = mJson.getInt("total");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (count <= 0)
				return;
			try {
				JSONArray rows = mJson.getJSONArray("rows");
				// Each row overwrites the same fields, so with several rows the last one wins.
				for (int i = 0; i < rows.length(); i++) {
					JSONObject jsonObject = rows.getJSONObject(i);
					edtNickname.setText(jsonObject.getString("nickname"));
					edtName.setText(jsonObject.getString("name"));
					// Both "1" and an empty value select the first label; anything else selects
					// the second.
					if (jsonObject.getString("sex").equals("1")
							|| jsonObject.getString("sex").equals(""))
						sprSex.setSelection(0);
					else
						sprSex.setSelection(1);
					edtTelphone.setText(jsonObject.getString("telphone"));
					edtEmail.setText(jsonObject.getString("email"));
					edtRemarks.setText(jsonObject.getString("remarks"));
					// Stored for saveData, which needs them in the update string.
					companyid = jsonObject.getString("companyids");
					idcard = jsonObject.getString("idcard");
				}
			} catch (JSONException e) {
				// Fields set before a missing key threw keep their new values; the rest keep their
				// old values.
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread; the reply string goes straight to onPostExecute.
			return HttpWebServicesPost.GetFromWsData(params[0],
					params[1]);
		}
	}

	/**
	 * Sends the '$'-joined update string built by saveData and reports the server's answer.
	 */
	class LoadManagerInfoUpdateDataTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint("LongLogTag")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result == null) {
				String strError = getApplicationContext().getString(
						R.string.errorstate)
						+ " : "
						+ getApplicationContext().getString(
								R.string.networderror);
				ToastUtil.showErrorToast(getApplicationContext(), strError);
				return;
			}
			Log.i("LoadManagerInfoUpdateDataTask", result);

			// Unlike the detail task, this one checks for braces before the marker; either missing
			// drops the reply silently.
			if (!(result.contains("{") && result.contains("}")))
				return;

			if (!(result.contains("ManagerViewUpdate"))) {
				return;
			}

			JSONObject mJson = null;
			String errmsg = null;
			try {
				mJson = new JSONObject(result);
				errmsg = mJson.getString("errmsg");
			} catch (JSONException e) {
				e.printStackTrace();
				errmsg = e.getMessage();
			}

			// With no errmsg, only a "result" of "1" counts as success.
			if (errmsg.length() == 0) {
				String ret = "";

				try {
					ret = mJson.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A missing "result" leaves ret as "", which shows the failure toast.
				if (ret.equals("1")) {
					ToastUtil.showErrorToast(ManagerInfoUpdateViewActivity.this, "修改成功");
					// The screen closes only after a successful update.
					ManagerInfoUpdateViewActivity.this.finish();
				} else {
					ToastUtil.showErrorToast(ManagerInfoUpdateViewActivity.this, "修改失败");
				}
			} else {
				// A non-empty errmsg, whether from the server or from a parse error, is appended
				// to the failure toast.
				ToastUtil.showErrorToast(ManagerInfoUpdateViewActivity.this, "修改失败,错误信息:" + errmsg);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return HttpWebServicesPost.GetFromWsData(params[0],
					params[1]);
		}
	}
}
