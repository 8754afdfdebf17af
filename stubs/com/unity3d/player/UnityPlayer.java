// Stand-in for the Unity engine's player class (com.unity3d.player.UnityPlayer): the game sets
// currentActivity, and UnitySendMessage, which would call a method on a game object in the
// Unity scene, prints one line and keeps the call so tests and examples can read them in order.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Every UnitySendMessage call in order, each as {gameObject, method, message}. */
	public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
		sentMessages.add(new String[]{gameObject, method, message});
	}
}
