// Stand-in for Unity's UnityPlayerActivity (the Unity engine is a host and is not rebuilt here):
// a plain Activity that the launcher activity extends.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty body: Unity's own UnityPlayerActivity creates the UnityPlayer and shows its view, while
 * this one is a bare Activity.
 */
public class UnityPlayerActivity extends Activity {
}
