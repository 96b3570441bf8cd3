package com.telmezo.custom;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/** Base of the app's activities: a custom action bar view and analytics of the visible fragment. */
public abstract class BaseActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateActionBar(getSupportActionBar(), savedInstanceState);
	}

	protected void onCreateActionBar(ActionBar actionBar, Bundle savedInstanceState) {
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
	}

	protected abstract BaseFragment _getCurrentlyVisibleFragment();

	/** Reports the visible fragment's view; a log line stands in for the analytics service. */
	public void updateAnalyticsTracking() {
		BaseFragment fragment = _getCurrentlyVisibleFragment();
		if (fragment != null) Log.i("Analytics", fragment.getAnalyticsViewName());
	}
}
