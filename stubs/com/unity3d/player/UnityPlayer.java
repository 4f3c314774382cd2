// Stand-in for the game engine's player class: the engine keeps its current Activity here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
