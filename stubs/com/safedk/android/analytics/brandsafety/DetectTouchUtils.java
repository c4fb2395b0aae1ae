// Stand-in for an ad-quality SDK's touch hook, which is not served: it logs each touch it is given.
package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
        Log.d("DetectTouchUtils", "activityOnTouch " + sdkPackage + " " + MotionEvent.actionToString(event.getAction()));
    }
}
