/*
 * A Store subclass built from an activity and a debug flag; its constructor keeps neither.
 */
package com.ea.InAppBilling;

import android.app.Activity;

public class GoogleStore extends Store {
    
	public GoogleStore(Activity activity, boolean debugMode) {

	}

}
