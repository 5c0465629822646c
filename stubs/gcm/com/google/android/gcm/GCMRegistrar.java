/*
 * A stand-in for Google's GCM client library (com.google.android.gcm.GCMRegistrar), which no
 * package registry serves. There is no push service here: register() gives this device an id
 * itself, stores it and hands it to the app's GCMIntentService as Google's answer would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * The stored registration id, or "" before registering.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String registrationId = UUID.randomUUID().toString();
		setRegistrationId(context, registrationId);

		Intent intent = new Intent(GCMBaseIntentService.INTENT_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra("registration_id", registrationId);
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}
}
