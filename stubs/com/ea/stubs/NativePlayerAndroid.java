// Stand-in for the game engine's native side of PlayerAndroid (its JNI library is not here): a
// Robolectric shadow of the native methods that records what reached them.
package com.ea.stubs;

import com.ea.VideoPlayer.PlayerAndroid;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PlayerAndroid.class, isInAndroidSdk = false)
public class NativePlayerAndroid {
	public static boolean started = false;
	public static final List<Integer> completedInstanceIDs = new ArrayList<Integer>();

	@Implementation
	protected static void StartupNativeImpl() {
		started = true;
	}

	@Implementation
	protected static void ShutdownNativeImpl() {
		started = false;
	}

	@Implementation
	protected void OnCompletionNativeImpl(int instanceID) {
		completedInstanceIDs.add(instanceID);
	}
}
