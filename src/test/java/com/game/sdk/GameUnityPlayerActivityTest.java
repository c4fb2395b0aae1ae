/*
 * Tests GameUnityPlayerActivity under Robolectric. Each test launches the activity from the
 * manifest's launcher intent with a fixed Android ID, then calls the String-taking methods the
 * game calls and checks the results. Outcomes are read from shadows of system services, toasts and
 * started activities, or from Logcat entries captured by ShadowLog. Among those entries are the
 * ones UnityPlayer.UnitySendMessage and DetectTouchUtils.activityOnTouch write. Log counts only
 * work because Robolectric resets ShadowLog between tests.
 */
package com.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Android launches the activity from the manifest; each test then plays the Unity scripts' part. */
@RunWith(RobolectricTestRunner.class)
public class GameUnityPlayerActivityTest {
    /**
     * Kept beyond setup so a test can drive later lifecycle calls such as onNewIntent.
     */
    private ActivityController<GameUnityPlayerActivity> controller;
    private GameUnityPlayerActivity activity;

    @Before
    public void launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Must be set before setup(), because onCreate already reads the ID and logs it, as
        // startsAsTheLauncherActivity checks.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // Resolves the MAIN/LAUNCHER activity declared in the manifest, so the launch also proves
        // the manifest wiring.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(GameUnityPlayerActivity.class, launcher).setup();
        activity = controller.get();
    }

    /**
     * Counts entries for the tag whose message contains the text; an empty text matches every
     * entry, which the GAID poll relies on.
     */
    private static long logCount(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void startsAsTheLauncherActivity() {
        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage("com.solsaza.goblingo");
        assertEquals(GameUnityPlayerActivity.class.getName(), launcher.getComponent().getClassName());
        assertSame(activity, GameUnityPlayerActivity.gameActivity);
        // Exactly one entry, so the ID is logged once per launch; the tag is spelled as the
        // activity writes it.
        assertEquals(1, logCount("Untiy", "AndroidID DeviceId=a1b2c3d4"));
        // The review plugin must already exist after onCreate, before any review or store call.
        assertNotNull(activity.mReviewPlugin);
    }

    @Test
    public void vibratesFifteenMillisecondsByDefaultAndCancels() {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // An empty argument falls back to the 15 ms default; a numeric string such as "40" is used
        // as the duration.
        activity.vibrate("");
        assertEquals(15, shadowOf(vibrator).getMilliseconds());
        activity.vibrate("40");
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        activity.cancelVibrate();
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test
    public void reportsDeviceFacts() {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Goblin Mobile");
        // The carrier name is read from TelephonyManager, whose shadow was set on the previous
        // line.
        assertEquals("Goblin Mobile", activity.carrier(""));
        assertEquals("a1b2c3d4", activity.DeviceId(""));
        assertEquals("UnityPlayer/2021.3.14f1 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + " Build/" + Build.DISPLAY + ")", activity.GetUserAgent(""));
        assertEquals("Android " + Build.VERSION.RELEASE + " (API 35)", activity.OperatingSystem(""));
        // These three getters return empty strings in this build.
        assertEquals("", activity.IsDebug(""));
        assertEquals("", activity.getIdfa(""));
        assertEquals("", activity.getIdfv(""));
    }

    @Test
    public void reportsTheNetworkType() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", activity.networkReachabilityType(""));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("MOBILE", activity.networkReachabilityType(""));
        // With no active network the method reports "DISCONNECTED" rather than failing on null.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("DISCONNECTED", activity.networkReachabilityType(""));
    }

    @Test
    public void showsAShortToastAtTheBottom() {
        activity.OnToast("Level up");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Level up", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        assertEquals(Gravity.BOTTOM, toast.getGravity());
    }

    @Test
    public void advertisingIdLookupEndsInOnErrorWithoutPlayServices() throws InterruptedException {
        // getGaid answers at once with the cached value, empty until a lookup succeeds, while the
        // lookup runs elsewhere.
        assertEquals("", activity.getGaid(""));
        // Polls up to 100 times 50 ms, about 5 s, idling the main looper so callbacks posted there
        // can run, and stops once two GAID entries exist.
        for (int i = 0; i < 100 && logCount("GAID", "") < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One lookup from onCreate and one from the call above, each ending in onError.
        assertTrue(ShadowLog.getLogsForTag("GAID").stream().allMatch(log -> log.type == Log.ERROR));
        // Two lookups, two error entries; a failed lookup leaves the cached value empty, as the
        // next line checks.
        assertEquals(2, ShadowLog.getLogsForTag("GAID").size());
        assertEquals("", activity.getGaid(""));
    }

    @Test
    public void imeiAsksForPhoneStateUntilGranted() {
        // Without the permission the call returns empty and starts a READ_PHONE_STATE request
        // instead of reading the IMEI.
        assertEquals("", activity.getImei(""));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setImei("356938035643809");
        assertEquals("356938035643809", activity.getImei(""));
    }

    @Test
    public void storageGrantAloneSendsTheGameItsMessageOnce() {
        activity.Objecter_StoragePermission = "GameManager";
        activity.Method_StoragePermission = "OnStoragePermission";
        activity.Message_StoragePermission = "granted";
        activity.requestStoragePermissions();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(GameUnityPlayerActivity.PERMISSION_REQUEST_CODE, request.requestCode);
        String[] storage = request.requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage[0]);

        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // A denial, an empty result and a grant for another permission must each send nothing to
        // the game.
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, granted);
        assertEquals(0, ShadowLog.getLogsForTag("UnityPlayer").size());

        // Two identical grants yield one message, because the first send clears the target fields
        // to null.
        activity.onRequestPermissionsResult(1, storage, granted);
        activity.onRequestPermissionsResult(1, storage, granted);
        assertEquals(1, logCount("UnityPlayer", "GameManager.OnStoragePermission(granted)"));
        assertNull(activity.Objecter_StoragePermission);
        assertNull(activity.Method_StoragePermission);
        // Calling the callback directly grants nothing in the shadow, so the live check still
        // reads "false".
        assertEquals("false", activity.StoragePermission(""));
    }

    @Test
    public void inAppReviewWithoutPlayStoreLogsTheFailure() {
        // Without the Play Store the review request task fails; the listener only runs once the
        // main looper is idled.
        activity.RequestInAppReview("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logCount("Unity", "requestReviewFlow failed"));
        // The failure is only logged; the activity keeps running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void opensTheMarketStorePage() {
        activity.OpenAppstore("");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.solsaza.goblingo"), intent.getData());
    }

    @Test
    public void opensTheWebStorePageWhenNothingHandlesMarketLinks() {
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.solsaza.goblingo");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(activity.getApplication()).checkActivities(true);

        activity.OpenAppstore("");
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void deepLinkToTheRunningGameIsLogged() {
        // Expected entry: the full URI, then the scheme and host, each preceded by its own
        // separator.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/3?x=1")));
        assertEquals(1, logCount("Unity", "handleIntent game://level/3?x=1   game  level"));
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        // After both intents only one handleDeepLink entry exists.
        assertEquals(1, logCount("Unity", "handleDeepLink"));
    }

    @Test
    public void adHooksLogTheirCall() throws Exception {
        // Unity calls each hook by name.
        for (String hook : new String[]{"initAd", "showDebugAD", "showInterstitialAd", "showRewardedAd",
                "showBannerAd", "hideBannerAd"}) {
            // Looked up by name with one String parameter, as the game calls them; renaming a hook
            // or changing its signature fails here with NoSuchMethodException.
            GameUnityPlayerActivity.class.getMethod(hook, String.class).invoke(activity, "");
            assertEquals(hook, 1, logCount("Untiy", hook));
        }
    }

    @Test
    public void touchGoesToDetectTouchUtilsThenOnToTheViews() {
        // An array so the lambda can write the count back.
        long[] reportedBeforeDispatch = {-1};
        activity.findViewById(android.R.id.content).setOnTouchListener((view, event) -> {
            // Counts DetectTouchUtils entries at the moment the view gets the event, proving the
            // hook ran before dispatch.
            reportedBeforeDispatch[0] = logCount("DetectTouchUtils", "ACTION_DOWN");
            return true;
        });
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0);
        // True because the content view's listener consumed the event, so dispatch still reaches
        // the views.
        assertTrue(activity.dispatchTouchEvent(down));
        assertEquals(1, reportedBeforeDispatch[0]);
    }
}
