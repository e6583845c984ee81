/*
 * Fills the inherited Configuration fields in its constructor; since AppVersion is static, each
 * new instance sets it back to 1.0 for every configuration.
 */
package com.melrerel.example;

import com.melrerel.Configuration;

/**
 * The example application's Melrerel configuration.
 */
public class ExampleConfiguration extends Configuration {

	public static final String SDK_KEY = "example-sdk-key";

	public ExampleConfiguration() {
		AppSDKKey = SDK_KEY;
		AppSecretKey = "example-secret";
		AppVersion = "1.0";
		AppDefaultActivityClass = ExampleActivity.class.getName();
	}
}
