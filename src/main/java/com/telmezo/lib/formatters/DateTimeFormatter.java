/*
 * Formats a past epoch-millisecond time relative to now, such as "5 minutes ago", with minutes as
 * the smallest unit.
 */
package com.telmezo.lib.formatters;

import android.content.Context;
import android.text.format.DateUtils;

/** Date and time texts. */
public class DateTimeFormatter {
	public static CharSequence formatTimeAgo(Context context, long time) {
		return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
	}
}
