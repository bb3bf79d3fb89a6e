package com.unity3d.player;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer (the host program, not rebuilt here). UnitySendMessage prints
 * one line and keeps the message so that the example and the tests can read what Unity received.
 */
public final class UnityPlayer {
    /** The activity Unity runs in; the example and the tests set it. */
    public static Activity currentActivity;

    private static final List<String> messages = new ArrayList<>();

    private UnityPlayer() {}

    /**
     * Unity would call the method on the named GameObject; here nothing is called.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity <- " + gameObject + "." + method + "(" + message + ")");
        synchronized (messages) {
            messages.add(gameObject + "." + method + ":" + message);
        }
    }

    /** Messages received by gameObject.method so far, oldest first. */
    public static List<String> received(String gameObject, String method) {
        String prefix = gameObject + "." + method + ":";
        List<String> result = new ArrayList<>();
        synchronized (messages) {
            for (String m : messages) {
                if (m.startsWith(prefix)) result.add(m.substring(prefix.length()));
            }
        }
        return result;
    }

    public static void clear() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
