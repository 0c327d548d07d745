/*
 * Base class for the app's screens. It forwards resume, pause and touch events to Bugtags and
 * handles runtime permissions in two ways. On API 23 and above, when the app also targets API 23
 * or above, each onResume asks at once for all entries of needPermissions that are not granted,
 * until the user first denies that batch. Subclasses can instead call requestPermission for a
 * single permission, passing callbacks that are stored by request code. onRequestPermissionsResult
 * serves both paths: batch request code 0 gets the settings dialog on denial, then the callback
 * stored for the code runs.
 */
package com.mivirex.sdxbd;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;

import com.bugtags.library.Bugtags;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseActivity extends Activity{

    /**
     * 权限请求码
     */
    private static final int PERMISSON_REQUESTCODE = 0x000;

    /**
     * 按请求码保存权限允许/拒绝时的回调
     */
    private Map<Integer, Runnable> allowablePermissionRunnables = new HashMap<Integer, Runnable>();
    /**
     * Filled only when requestPermission gets a non-null disallowable runnable; if a code has no
     * entry, a denial for that code runs nothing.
     */
    private Map<Integer, Runnable> disallowablePermissionRunnables = new HashMap<Integer, Runnable>();

    /**
     * 需要在运行时动态申请的权限
     */
    protected String[] needPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
                                     Manifest.permission.ACCESS_FINE_LOCATION,
                                     Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                     Manifest.permission.READ_EXTERNAL_STORAGE,
                                     Manifest.permission.CALL_PHONE,
                                     Manifest.permission.READ_PHONE_STATE
                                    };

    /**
     * 判断是否需要检测，防止不停的弹框
     */
    private boolean isNeedCheck = true;

    @Override
    protected void onResume() {
        super.onResume();
        Bugtags.onResume(this);
        // Both the device API level and the app's target API must be 23 or above, since runtime
        // permission prompts only apply when both are.
        if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&getApplicationInfo().targetSdkVersion>= Build.VERSION_CODES.M) {
            // isNeedCheck turns false after the batch request is denied once. Later resumes of
            // this activity instance, including the one after the permission dialog closes, then
            // do not prompt again.
            if (isNeedCheck) {
                checkPermissions(needPermissions);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugtags.onPause(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Passes each touch to Bugtags first, then returns whatever normal dispatch returns.
        Bugtags.onDispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * 权限检测方法
     * @param permissions
     */
    private void checkPermissions(String... permissions) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                List<String> needRequestPermissonList = findDeniedPermissions(permissions);
                if (null != needRequestPermissonList
                        && needRequestPermissonList.size() > 0) {
                    // The platform request call takes an array, so the list is copied into one
                    // sized to match.
                    String[] array = needRequestPermissonList.toArray(new String[needRequestPermissonList.size()]);
                    // requestPermissions is found and invoked through reflection with request code
                    // 0. Any Throwable from the lookup or the call is caught and dropped, so the
                    // check simply ends.
                    Method method = getClass().getMethod("requestPermissions",new Class[]{String[].class, int.class});
                    method.invoke(this, array, PERMISSON_REQUESTCODE);
                }
            }
        }catch (Throwable e){

        }
    }

    /**
     * 获取权限集中需要申请权限的列表
     * @param permissions
     * @return
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissonList = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationInfo().targetSdkVersion >=Build.VERSION_CODES.M) {
            try {
                for (String perm : permissions){
                    // The lookups are repeated inside the loop. If one throws, the catch ends the
                    // loop and the permissions collected so far are still returned.
                    Method checkSelfMethod = getClass().getMethod("checkSelfPermission",new Class[]{String.class});
                    Method shouldShowRequestPermissionRationaleMethod = getClass().getMethod("shouldShowRequestPermissionRationale",new Class[]{String.class});
                    // A permission is queued if it is not granted, or if the system reports that a
                    // rationale should be shown. For example, a location permission denied earlier
                    // is queued again.
                    if (((Integer)checkSelfMethod.invoke(this, perm)) != PackageManager.PERMISSION_GRANTED
                            || ((Boolean)shouldShowRequestPermissionRationaleMethod.invoke(this, perm))) {
                        needRequestPermissonList.add(perm);
                    }
                }
            }catch (Throwable e){

            }
        }
        return needRequestPermissonList;
    }

    /**
     * 检测是否所有的权限都已经授权
     * @param grantResults
     * @return
     */
    private boolean verifyPermissions(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Runnable process = null;
        if(requestCode==PERMISSON_REQUESTCODE) {
            // Only the batch request made from onResume reaches this dialog. A subclass that
            // passes code 0 to requestPermission shares this path.
            if (!verifyPermissions(grantResults)) {
                showMissingPermissionDialog();
                isNeedCheck = false;
            }
        }
        // An empty result, for example a request the user cancelled, falls to the disallowable
        // runnable.
        if (grantResults.length > 0 && verifyPermissions(grantResults)) {
            process = allowablePermissionRunnables.get(requestCode);
        }else {
            process = disallowablePermissionRunnables.get(requestCode);
        }
        if (process != null) {
            process.run();
        }
    }

    /**
     * 显示提示信息
     */
    private void showMissingPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.errorstate));
        // Builds the message from five string resources, wrapping two of them in quotes and
        // joining them with dashes.
        builder.setMessage(getString(R.string.berny_txt_242)+ "\n\n" + getString(R.string.berny_txt_243) + "\"" + getString(R.string.berny_txt_244) + "\"-\"" + getString(R.string.berny_txt_245) + "\"-" + getString(R.string.berny_txt_246));
        builder.setNegativeButton(getString(R.string.cancel), new  DialogInterface.OnClickListener()  {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing cancel closes the whole screen, because the app cannot go on without
                // the permissions.
                finish();
            }
        });
        builder.setPositiveButton(getString(R.string.ok),new  DialogInterface.OnClickListener()  {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startAppSettings();
            }
        });
        // The dialog cannot be dismissed with back or outside taps, so the user must either close
        // the screen or go to settings.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 启动应用的设置
     */
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI with this app's package name opens this app's own details page in
        // system settings.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * 判断是否允许权限
     * @param requestCode
     * @param permission
     * @param allowableRunnable 如果允许权限
     * @param disallowableRunnable 如果不允许权限
     */
    protected void requestPermission(int requestCode, String permission, Runnable allowableRunnable, Runnable disallowableRunnable) {
        // The allowable callback is required and the disallowable one is optional.
        if(allowableRunnable == null) {
            throw new IllegalArgumentException("allowableRunnable == null");
        }

        // Callbacks are stored before the request because the result comes back later in
        // onRequestPermissionsResult. A second call with the same code replaces the stored
        // allowable runnable. A null disallowable leaves any runnable stored earlier for that code
        // in place.
        allowablePermissionRunnables.put(requestCode, allowableRunnable);
        if(disallowableRunnable != null) {
            disallowablePermissionRunnables.put(requestCode, disallowableRunnable);
        }
        // Unlike checkPermissions, this checks only the device API level, not the app's target
        // level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
            } else {
                // When the permission is already granted, the callback runs at once, inside this
                // call, and no request is sent.
                allowableRunnable.run();
            }
        }
        else {
            allowableRunnable.run();
        }
    }
}
