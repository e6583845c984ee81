/*
 * Checks the device-level calls of the Melrerel API against a local MelrerelServer. Each test
 * starts the server and launches the example activity, which registers "device-1", then compares
 * results with what the server recorded in its devices map. useDevice changes the Android id, and
 * the tests rely on later calls carrying it as the device id. An id that was never registered is
 * refused.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;

import com.melrerel.example.ExampleActivity;
import com.melrerel.server.MelrerelServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	private ActivityController<ExampleActivity> activity;

	@Before
	public void setUp() throws Exception {
		Host.start("example-secret", false, false);
		activity = Host.launch();
	}

	@After
	public void stopServer() {
		Host.server.stop();
	}

	private static void useDevice(String deviceId) {
		Settings.Secure.putString(MelrerelManager.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
	}

	@Test
	public void onStartReportsTheAppActiveWithTheTimeInApp() {
		// Start, stop and start again gives two app-active reports. The second time in app is only
		// checked to be non-negative, because its value depends on the clock.
		activity.start();
		activity.stop();
		activity.start();

		MelrerelServer.Device device = Host.server.devices.get("device-1");
		assertEquals(2, device.activeTimes.size());
		assertTrue(device.activeTimes.get(1) >= 0);
	}

	@Test
	public void aliasIsSetReadAndRemoved() {
		assertTrue(Melrerel.setDeviceAlias("alice"));
		assertEquals("alice", Melrerel.getDeviceAlias());
		assertTrue(Melrerel.removeDeviceAlias());
		assertNull(Melrerel.getDeviceAlias());
	}

	@Test
	public void tagsAreAddedRemovedAndListedForTheApp() {
		assertTrue(Melrerel.addTagsToDevice(new ArrayList<>(Arrays.asList("red", "blue"))));
		useDevice("device-2");
		// device-2 must be registered before its tag call; otherwise the server refuses it, as it
		// does any unknown device.
		MelrerelManager.client.registerDevice("registration-2");
		assertTrue(Melrerel.addTagsToDevice(new ArrayList<>(Arrays.asList("green"))));
		useDevice("device-1");
		assertTrue(Melrerel.removeTagsFromDevice(new ArrayList<>(Arrays.asList("red"))));

		// The device's tags keep their order, but the app's tag list is compared as a set. "red"
		// drops out because no device holds it any more, leaving device-1's "blue" and device-2's
		// "green".
		assertEquals(Arrays.asList("blue"), Melrerel.getDeviceTags());
		assertEquals(new HashSet<>(Arrays.asList("blue", "green")), new HashSet<>(Melrerel.getTagList()));
	}

	@Test
	public void attributesAreWhatTheDeviceRegistered() {
		assertEquals(Build.VERSION.RELEASE, Melrerel.getDeviceOsName());
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), Melrerel.getDeviceOsNumber());
		assertEquals(Build.MODEL, Melrerel.getHardwareType());
		assertEquals(Locale.getDefault().toString(), Melrerel.getDeviceLocale());
		assertEquals(Locale.getDefault().getCountry(), Melrerel.getDeviceCountry());
		assertEquals("Android", Melrerel.getDevicePlatform());
		assertEquals(MelrerelManager.getSharedPreferences().getString("registration_values_resolution", null), Melrerel.getDeviceResolution());
		// registerDevice stored the density as an int, so it is read with getInt and compared as a
		// string.
		assertEquals(String.valueOf(MelrerelManager.getSharedPreferences().getInt("registration_values_density", 0)), Melrerel.getDeviceDensity());
		assertEquals("1.12", Melrerel.getDeviceSdkVersion());
	}

	@Test
	public void paymentsAndPurchasesAddUp() {
		assertNull(Melrerel.getInAppPayment());
		assertTrue(Melrerel.increaseInAppPayment(2.5f));
		assertTrue(Melrerel.increaseInAppPayment(0.5f));
		assertTrue(Melrerel.increaseNumProductPurchased(2));
		assertTrue(Melrerel.increaseNumProductPurchased(3));

		// 2.5 + 0.5 comes back as Double 3.0 because it is a float attribute; 2 + 3 comes back as
		// Integer 5 because it is an int attribute.
		assertEquals(Double.valueOf(3.0), Melrerel.getInAppPayment());
		assertEquals(Integer.valueOf(5), Melrerel.getNumProductPurchased());
	}

	@Test
	public void callsOfAnUnregisteredDeviceOrToAServerDownFail() {
		useDevice("device-unknown");
		assertFalse(Melrerel.setDeviceAlias("bob"));
		assertNull(Melrerel.getDeviceTags());
		assertNull(Melrerel.getDeviceOsName());
		assertFalse(Melrerel.increaseInAppPayment(1f));

		useDevice("device-1");
		// With the server stopped, call() gets an IOException, so the wrappers return false or
		// null.
		Host.server.stop();
		assertFalse(Melrerel.addTagsToDevice(new ArrayList<>(Arrays.asList("red"))));
		assertNull(Melrerel.getDeviceAlias());
	}
}
