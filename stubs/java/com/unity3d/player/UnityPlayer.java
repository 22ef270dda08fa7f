package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer, which the plug-in calls to reach the game's
 * scripts: it prints each message and keeps it for the example and the tests to read.
 */
public class UnityPlayer {

    private static final List<String> messages = new ArrayList<String>();

    /**
     * Unity delivers the message to that method of gameObject; this stub only prints the call and
     * keeps the message text.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity <- " + gameObject + "." + method + ": " + message);
        synchronized (messages) {
            messages.add(message);
        }
    }

    /** The messages that the game got so far, oldest first; they are forgotten here. */
    public static List<String> takeMessages() {
        synchronized (messages) {
            List<String> taken = new ArrayList<String>(messages);
            messages.clear();
            return taken;
        }
    }
}
