/*
 * Shows the given text to the user as a long toast.
 */
package com.telmezo.custom.helpers;

import android.content.Context;
import android.widget.Toast;

/** Short messages to the user. */
public class NotificationsHelper {
	public static void showNotification(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
