// Stand-in for Unity's UnityPlayer (the Unity engine is a host and is not rebuilt here).
// UnitySendMessage prints each message and keeps it, in order, for the example and the tests.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = new ArrayList<String>();

    /**
     * Unity's UnitySendMessage calls the named method on that scene GameObject; this stub only
     * records the line and prints it, and calls nothing.
     */
    public static void UnitySendMessage(String gameObject, String function, String message) {
        String line = gameObject + "." + function + "(" + message + ")";
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("[Unity] " + line);
    }
}
