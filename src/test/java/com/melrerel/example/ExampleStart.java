/*
 * Each test starts Host, launches, and writes what it found to standard output. Nothing is
 * asserted, so a run passes whatever Setup reached; the output is the only record of the outcome.
 */
package com.melrerel.example;

import com.melrerel.Host;
import com.melrerel.Melrerel;
import com.melrerel.MelrerelManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example application under Robolectric against the stand-ins, and prints what Setup
 * reached. Run by the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

	@After
	public void stopServer() {
		Host.server.stop();
	}

	@Test
	public void start() throws Exception {
		Host.start("example-secret", true, true);
		Host.launch();
		System.out.println("Melrerel ready: " + Melrerel.isReady() + ", AppID " + MelrerelManager.getAppId()
				+ ", inbox title \"" + MelrerelManager.getInboxTitle() + "\", GCM sender " + MelrerelManager.getSenderId());
		print("registered on the Melrerel server");

		// The instance initializer runs after ExampleConfiguration's constructor, so the static
		// AppVersion ends as 2.0 rather than being reset to 1.0.
		Melrerel.Setup(MelrerelManager.getContext(), new ExampleConfiguration() {
			{
				AppVersion = "2.0";
			}
		});
		Host.run();
		print("after a Setup with AppVersion 2.0");
	}

	@Test
	public void startWithAWrongSecret() throws Exception {
		Host.start("not-the-example-secret", true, true);
		Host.launch();
		System.out.println("With a secret the server refuses, Melrerel ready: " + Melrerel.isReady());
	}

	private static void print(String when) throws Exception {
		// If device-1 was never registered, devices.get gives null and this line throws, which
		// fails the test.
		System.out.println(when + ": " + MelrerelManager.getSharedPreferences().getBoolean(MelrerelManager.REGISTERED_ON_MELREREL, false)
				+ ", app version on the server " + Host.server.devices.get("device-1").values.getString("apv"));
	}
}
