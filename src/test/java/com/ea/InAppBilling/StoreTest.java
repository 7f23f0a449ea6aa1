package com.ea.InAppBilling;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@Test
	public void bothPlatformStoresAreStores() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Store[] stores = { new GoogleStore(activity, true), new NaverStore(activity, activity, false) };
		assertNotNull(stores[0]);
		assertNotNull(stores[1]);
	}
}
