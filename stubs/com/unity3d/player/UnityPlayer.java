// Stand-in for Unity's player, the engine that hosts the Unity variant: it only logs each message.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Unity's UnitySendMessage calls the method on that GameObject in the scene. This one delivers
     * nothing.
     */
    public static void UnitySendMessage(String gameObject, String method, String argument) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + argument + ")");
    }
}
