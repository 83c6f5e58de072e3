package com.unity3d.player;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player, which no registry serves: only the members this plug-in
 * calls. UnitySendMessage prints each message and keeps it in {@link #messages}, as
 * "gameObject|method|message", where the example and the tests read what Unity would receive.
 */
public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String> messages = new ArrayList<>();

    private boolean paused;

    public UnityPlayer(Context context) {
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "|" + method + "|" + message;
        System.out.println("UnitySendMessage " + line);
        messages.add(line);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }
}
