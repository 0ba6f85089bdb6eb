// Stand-in for Unity's player activity (Unity is the host that loads this plug-in): a plain Activity.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty; Unity's activity also starts its player.
 */
public class UnityPlayerActivity extends Activity {
}
