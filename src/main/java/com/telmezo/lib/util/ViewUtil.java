/*
 * Sets the view's alpha as given, 0 transparent to 1 opaque.
 */
package com.telmezo.lib.util;

import android.view.View;

/** View helpers. */
public class ViewUtil {
	public static void applyAlphaToView(View view, float alpha) {
		view.setAlpha(alpha);
	}
}
