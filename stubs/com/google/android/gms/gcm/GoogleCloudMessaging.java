// Stand-in for play-services-gcm's GoogleCloudMessaging, which no registry here serves: registering
// with a sender id gives a registration token made in the process for that sender (no network), and
// a received message's type is read from its intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	/** A new token for this app and the given sender ids, e.g. "com.example.app:1234:3f2a...". */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		StringBuilder senders = new StringBuilder();
		for (String senderId : senderIds) {
			if (senders.length() > 0) {
				senders.append(',');
			}
			senders.append(senderId);
		}
		return context.getPackageName() + ":" + senders + ":" + UUID.randomUUID().toString().replace("-", "");
	}

	/** The intent's "message_type" extra, or MESSAGE_TYPE_MESSAGE for a plain message. */
	public String getMessageType(Intent intent) {
		// Any action is read here; play-services gives null unless the action is a GCM receive.
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
