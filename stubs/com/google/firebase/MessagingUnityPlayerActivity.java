// Stand-in for Firebase's Unity activity (the real one comes with Firebase's Unity plug-in): an Activity
// that makes itself Unity's current activity when created, as Unity's player does.
package com.google.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class MessagingUnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
