/*
 * A Store subclass built from an activity, a context and a debug flag; its constructor keeps none
 * of them.
 */
package com.ea.InAppBilling;

import android.app.Activity;
import android.content.Context;

public class NaverStore extends Store {

	public NaverStore(Activity activity, Context context, boolean debugMode) {

	}

}
