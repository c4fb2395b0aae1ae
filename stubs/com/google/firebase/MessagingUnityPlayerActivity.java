// Stand-in for Firebase's Unity messaging activity, which is not served: a plain UnityPlayerActivity.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * This is empty here. Firebase's class forwards new intents to its messaging service.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
