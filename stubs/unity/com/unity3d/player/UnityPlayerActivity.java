// Stand-in for Unity's player activity (not rebuilt here): it only makes itself the current
// activity, as Unity's does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No player view is created here, unlike Unity's activity.
		UnityPlayer.currentActivity = this;
	}
}
