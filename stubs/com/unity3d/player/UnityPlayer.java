// Stand-in for the Unity engine's UnityPlayer, which no registry serves: only the static field
// that UnityToAndroid reads. In the game the engine sets it to the game's activity; the jar that
// the build makes leaves this class out.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
