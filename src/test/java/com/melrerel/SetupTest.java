/*
 * Robolectric tests of Melrerel.Setup as driven through Host. Each test starts Host with a secret
 * and launches, then checks MelrerelManager's state, its shared preferences and the devices that
 * Host.server recorded. The second test runs Setup again with a newer AppVersion, and the third
 * expects a wrong secret to leave everything empty.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	@After
	public void stopServer() {
		// This runs after every test, failed or not, so each test's HTTP server gives up its port
		// and thread before the next one starts.
		Host.server.stop();
	}

	@Test
	public void setupStoresTheServerConfigurationAndIsReady() throws Exception {
		Host.start("example-secret", true, false);
		Host.launch();

		assertTrue(Melrerel.isReady());
		assertEquals(7L, (long) MelrerelManager.getAppId());
		assertEquals("Example inbox", MelrerelManager.getInboxTitle());
		assertEquals("example-project", MelrerelManager.getSenderId());
		assertTrue(MelrerelManager.isFeedbackEnabled());
		assertFalse(MelrerelManager.isMoreAppsEnabled());
	}

	@Test
	public void gcmRegistrationRegistersTheDeviceAndANewVersionRegistersAgain() throws Exception {
		Host.start("example-secret", true, false);
		Host.launch();

		SharedPreferences prefs = MelrerelManager.getSharedPreferences();
		assertTrue(prefs.getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false));
		assertEquals("1.0", prefs.getString("registration_values_apv", null));
		assertEquals("1.0", Host.server.devices.get("device-1").values.getString("apv"));
		assertTrue(MelrerelManager.reRegisterDevice());

		// AppVersion is a static field of Configuration, so this also changes the mConfiguration
		// passed to Setup below.
		Configuration.AppVersion = "2.0";
		Melrerel.Setup(MelrerelManager.getContext(), MelrerelManager.mConfiguration);
		Host.run();

		assertTrue(Melrerel.isReady());
		// registerDevice replaces the values stored for device-1, so the server now reports the
		// new apv.
		assertEquals("2.0", prefs.getString("registration_values_apv", null));
		assertEquals("2.0", Host.server.devices.get("device-1").values.getString("apv"));
	}

	@Test
	public void aWrongSecretLeavesMelrerelNotReady() throws Exception {
		Host.start("another-secret", true, false);
		Host.launch();

		assertFalse(Melrerel.isReady());
		assertEquals(0L, (long) MelrerelManager.getAppId());
		assertTrue(Host.server.devices.isEmpty());
	}
}
