/*
 * Unity-facing activity that exposes device, network and platform helpers as public methods, most
 * of them taking a string parameter that many ignore. onCreate publishes the instance in a static
 * field, obtains the vibrator, starts the asynchronous advertising-ID lookup and creates the
 * review plugin, so methods that use these fields depend on onCreate having run first. The
 * advertising ID is cached in a field that the background callback fills later, so early reads
 * return an empty string. Both permission requests share one request code. The ad methods only
 * log.
 */
package com.game.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class GameUnityPlayerActivity extends MessagingUnityPlayerActivity {

    /**
     * Unity target object, method and message for the storage-permission callback in
     * onRequestPermissionsResult; the object and method are cleared after one send, so each
     * setting fires at most once.
     */
    String Objecter_StoragePermission;
    String Method_StoragePermission;
    String Message_StoragePermission;
    /**
     * Static handle to the most recently created instance, assigned in onCreate; a recreated
     * activity overwrites it.
     */
    public static GameUnityPlayerActivity gameActivity;
    ReviewPlugin mReviewPlugin;
    /**
     * Shared by the phone-state and storage requests, so onRequestPermissionsResult tells them
     * apart by the first permission name rather than by this code.
     */
    public static final int PERMISSION_REQUEST_CODE = 1;

    // Handle normal entry (not from deep link)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameActivity = this;
        // Must be set before vibrate or cancelVibrate is called, since both use the field without
        // a null check.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The returned value is always empty here: advertisingId starts empty, and the success
        // callback is posted to the main looper, so it cannot run until onCreate returns.
        final String gaid = getGaid("");
        Log.i("Untiy", "Gaid " + gaid);

        final String id = DeviceId("");
        Log.i("Untiy", "AndroidID DeviceId=" + id);

        mReviewPlugin = new ReviewPlugin(this);
    }

    // Handle deep link data
    private void handleIntent(Uri data) {
        // A null URI, as from an intent without data, is skipped; otherwise the URI, scheme and
        // host are only logged.
        if (data != null) {
            String uriString = data.toString();
            String scheme = data.getScheme();
            String host = data.getHost();
            Log.i("Unity", "handleDeepLink  handleIntent " + uriString + "   " + scheme + "  " + host);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents delivered to an already running instance reach handleIntent; the launch
        // intent seen by onCreate is not passed here.
        handleIntent(intent.getData());
    }


    private Vibrator vibrator;

    public void vibrate(String param) {
        // Defaults to 15 ms when param is null or empty; otherwise param must be a decimal
        // integer, so "40" vibrates for 40 ms, while "abc" throws NumberFormatException to the
        // caller.
        int duration = 15;
        if (param != null && !param.isEmpty()) {
            duration = Integer.parseInt(param);
        }
        vibrator.vibrate(duration);
    }

    public void cancelVibrate() {
        vibrator.cancel();
    }

    public void showDebugAD(String param) {
        Log.d("Untiy", "showDebugAD");
    }

    public void initAd(String param) {
        Log.d("Untiy", "initAd");
    }

    boolean isDebug = false;

    public String carrier(String param) {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    public String DeviceId(String param) {
        return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean isDeviceRooted() {
        String[] rootPaths = {
                "/sbin/su",
                "/system/app/Superuser.apk",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
        };
        // Returns true at the first listed path that exists; existence alone counts, and a device
        // with none of these paths reports false.
        for (String path : rootPaths) {
            File file = new File(path);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }


    public String GetUserAgent(String param) {
        String release = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        String display = Build.DISPLAY;
        String rootFlag = "U";
        if (isDeviceRooted()) {
            rootFlag = "R";
        }
        // With rootFlag "U", release "13", model "M1" and display "D1", this yields "... (Linux;
        // U; Android 13; M1 Build/D1)"; a rooted device gets "R" in that slot.
        String retInfo = "UnityPlayer/2021.3.14f1 (Linux; " + rootFlag + "; Android " + release + "; " + model + " Build/" + display + ")";
        Log.i("Unity", "retInfo=" + retInfo);
        return retInfo;
    }

    public void OnToast(final String msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        // Anchored at the bottom edge, raised 100 pixels.
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.show();
    }

    public void showInterstitialAd(String param) {
        Log.d("Untiy", "showInterstitialAd");
    }

    public void showRewardedAd(String param) {
        Log.d("Untiy", "showRewardedAd");
    }

    public void showBannerAd(String param) {
        Log.d("Untiy", "showBannerAd");
    }

    public void hideBannerAd(String param) {
        Log.d("Untiy", "hideBannerAd");
    }


    /**
     * Filled only by the GaidHelper success callback on the main thread; once non-empty, getGaid
     * stops starting lookups.
     */
    private String advertisingId = "";

    public String getGaid(String param) {
        String tmp = "";
        try {
            // Every call made while the cache is still empty starts another background lookup, so
            // early calls can overlap, and whichever success runs last writes the field.
            if (advertisingId.isEmpty()) {
                // 调用GaidHelper获取广告标识符
                GaidHelper.getGaid(getApplicationContext(), new GaidHelper.GaidCallback() {
                    @Override
                    public void onSuccess(String advertisingId) {
                        Log.d("GAID", "获取成功: " + advertisingId);
                        GameUnityPlayerActivity.this.advertisingId = advertisingId;
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("GAID", "获取失败", e);
                    }
                });
            }
            // 获取广告ID
            tmp = advertisingId;
            Log.d("AdvertisingID", "GAID is: " + advertisingId);
        } catch (Exception e) {
            // 异常处理
            Log.e("AdvertisingID", "Failed to get GAID", e);
        }
        // Returns the cache as it stands, not the result of the lookup just started: the first
        // call gets "" and a call made after onSuccess has run gets the ID.
        return tmp;
    }

    public String getIdfa(String param) {
        return "";
    }

    public String getIdfv(String param) {
        return "";
    }

    public String getImei(String param) {
        // 获取手机的IMEI
        String imei = "";
        // Any exception from the telephony calls, including a SecurityException, is swallowed and
        // yields "".
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // 在Android 10及以上版本需检查权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Without READ_PHONE_STATE this call only shows the permission request and returns
                // ""; the result handler does not act on this grant, so a later call is needed to
                // read the value.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // 请求权限
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_CODE);
                } else {
                    // 在Android 10+，如果有权限则可以获取
                    imei = telephonyManager.getImei(); // 方法仅供系统应用或设备所有者使用，可能会返回空
                }
            } else {
                // 对于低于Android 10的设备，直接获取IMEI
                imei = telephonyManager.getDeviceId(); // 老版本可直接获取，权限需在清单中声明
            }
        } catch (Exception e) {
            // 忽略异常，返回空字符串
        }
        return imei;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first permission and result are read, which matches the single-permission
        // requests made in this class; an empty grantResults, as when the request is cancelled, is
        // ignored.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A phone-state grant arrives with the same request code and is dropped by the
                // permission-name check; sending also needs non-empty object and method names,
                // while the message may be null.
                if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && null != Objecter_StoragePermission && !"".equals(Objecter_StoragePermission) && null != Method_StoragePermission && !"".equals(Method_StoragePermission)) {
                    //回调
                    UnityPlayer.UnitySendMessage(Objecter_StoragePermission, Method_StoragePermission, Message_StoragePermission);
                    // Cleared so a later grant does not repeat the callback;
                    // Message_StoragePermission is left unchanged.
                    Objecter_StoragePermission = null;
                    Method_StoragePermission = null;
                }
            }
        }
    }

    public void requestStoragePermissions() {
        // Below Android 6.0 storage permission is granted at install, so nothing is requested; if
        // it is already granted, nothing happens either and no Unity callback is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6.0+
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                // 请求权限
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE);
            }
        }
    }

    public String IsDebug(String param) {
        String r = "";
        // isDebug starts false, so this returns "" unless that field is set to true.
        if (isDebug) {
            r = "Debug";
        }
        return r;
    }

    public String OperatingSystem(String param) {
        // E.g. "Android 14 (API 34)".
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public String networkReachabilityType(String param) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        String type = "DISCONNECTED";
        // No default network gives a null NetworkInfo and "DISCONNECTED"; an available network
        // that is neither Wi-Fi nor mobile, such as Ethernet, also stays "DISCONNECTED".
        if (activeNetwork != null && activeNetwork.isAvailable()) {
            // 网络可用
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                // 连接到Wi-Fi网络
                type = "WIFI";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // 连接到移动数据网络
                type = "MOBILE";
            }
        }
        return type;
    }

    public void RequestInAppReview(String param) {
        // Both review methods do nothing while the plugin is null, as it is before onCreate runs.
        if (null != mReviewPlugin) {
            mReviewPlugin.requestInAppReview();
        }
    }

    public void OpenAppstore(String param) {
        if (null != mReviewPlugin) {
            mReviewPlugin.openStorePage();
        }
    }

    public String GetDeepLinkData(String param) {
        return null;
    }

    public String StoragePermission(String param) {
        return "false";
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Reports every touch before normal dispatch; the result of super is returned unchanged,
        // so the report never consumes an event.
        DetectTouchUtils.activityOnTouch("com.google.firebase.messaging", event);

        return super.dispatchTouchEvent(event);
    }
}
