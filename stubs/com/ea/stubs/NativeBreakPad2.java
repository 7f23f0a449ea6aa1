// Stand-in for the game engine's native side of BreakPad2 (its JNI library is not here): a
// Robolectric shadow of the native methods that records what reached them.
package com.ea.stubs;

import com.ea.BreakPad.BreakPad2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BreakPad2.class, isInAndroidSdk = false)
public class NativeBreakPad2 {
	public static boolean started = false;

	@Implementation
	protected static void StartupNativeImpl() {
		started = true;
	}

	@Implementation
	protected static void ShutdownNativeImpl() {
		started = false;
	}
}
