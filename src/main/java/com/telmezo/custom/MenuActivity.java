package com.telmezo.custom;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.helpers.NotificationsHelper;
import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.prod.app_11864.R;
import com.telmezo.custom.support.CustomAppSupportManager;
import com.telmezo.lib.async.AsyncCallbackBase;
import com.telmezo.lib.async.AsyncCallbackMainThread;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

/**
 * BaseActivity that provides functionality of the menu buttons.
 */
public abstract class MenuActivity extends BaseActivity {
	// Import managers
	private UserManager _userManager;
	private DataManager _dataManager;
	
	/**
	 * On activity create
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Load managers
	    _userManager = Managers.getManager(UserManager.class);
	    _dataManager = Managers.getManager(DataManager.class);
	}
	
	/**
	 * On start.
	 */
	@Override
	protected void onStart() {
	   super.onStart();
	   // Events arrive only between onStart and onStop. Subclasses call super.onStart before
	   // replaying state so that later events are not missed.
	   EventBus.getDefault().register(this);
	}
	
	/**
	 * On stop
	 */
	@Override
	protected void onStop() {
	   // Unregisters before super.onStop, so no handler runs once the activity is stopping.
	   EventBus.getDefault().unregister(this);
	   super.onStop();
	}

	/**
	 * Create options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.layout.menu, menu);
	    return true;
	}

	/**
	 * Prepare options menu
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Show login button only if user is not logged in
		MenuItem loginItem = menu.findItem(R.id.menu_login);
		// This is re-evaluated each time supportInvalidateOptionsMenu is called from the event
		// handlers below.
		loginItem.setVisible(!_userManager.isUserLogged());
		
		// Show logout button only if user is logged in
		MenuItem logoutItem = menu.findItem(R.id.menu_logout);
		logoutItem.setVisible(_userManager.isUserLogged());
		
		// Show refresh button only if the user is logged in and is the author
		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		// Shown only to the logged user who authored the show. A show with no author hides it, and
		// getShow() must not return null here.
		refreshItem.setVisible(_userManager.isUserLogged() && (
			_dataManager.getShow().getAuthor() != null &&
			_userManager.getUser().getUserId() == _dataManager.getShow().getAuthor().getUserId()
		));
		
		// Show help button only if a help email is configured
		MenuItem helpItem = menu.findItem(R.id.menu_help);
		// With no help email configured, the help item is hidden.
		helpItem.setVisible(_dataManager.getApp().getHelpEmail() != null);
		
		return true;
	}
	
	/**
	 * On menu item selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
        if (item.getItemId() == R.id.menu_login) {
        	_onMenuItemLoginClick();
        	handled = true;
        }
        else if (item.getItemId() == R.id.menu_logout) {
        	_onMenuItemLogoutClick();
        	handled = true;
        }
        else if (item.getItemId() == R.id.menu_help) {
        	_onMenuItemHelpClick();
        	handled = true;
        }
        else if (item.getItemId() == R.id.menu_refresh) {
        	_onMenuItemRefreshClick();
        	handled = true;
        }
        else {
        	// Items not handled here go to the superclass, which decides whether they are
        	// consumed.
        	handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
	
	/**
	 * On login menu item click
	 */
	protected void _onMenuItemLoginClick () {
		startActivity(new Intent(this, LoginActivity.class));
	}
	
	/**
	 * On logout menu item click
	 */
	protected void _onMenuItemLogoutClick () {
		Managers.getManager(UserManager.class).logout();
	}
	
	/**
	 * On help menu item click
	 */
	protected void _onMenuItemHelpClick () {
		CustomAppSupportManager supportManager = Managers.getManager(CustomAppSupportManager.class);
		
		supportManager.createSupportEmailIntent(new AsyncCallbackMainThread<Intent, String>(new AsyncCallbackBase<Intent, String>() {
			@Override
			public void onSuccess(Intent intent) {
				// createChooser always asks which app to use, even when one handler is the
				// default.
				startActivity(Intent.createChooser(intent, getString(R.string.support_title)));
			}
			
			@Override
			public void onFailure(String error) {
				NotificationsHelper.showNotification(getApplicationContext(), error);
			}
		}));
	}
	
	/**
	 * On refresh menu item click
	 */
	protected void _onMenuItemRefreshClick () {
		// Passes true, unlike the automatic sync in MainActivity.onStart, which passes false.
		Managers.getManager(DataManager.class).syncData(true);
	}
	
	/**
	 * Handle user sign in success event
	 */
	public void onEventMainThread(UserSignInSuccessEvent event) {
		// Recreate the options menu, in order to show the logout button
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * Handle user sign out event
	 */
	public void onEventMainThread(UserSignOutEvent event) {
		// Recreate the options menu, in order to show the login button
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * On user account update. We need to refresh the menu to show/hide menu item
	 * based on the new settings.
	 */
	public void onEventMainThread(UserApplicationUpdateSuccessEvent event) {
		// Recreate the options menu
		supportInvalidateOptionsMenu();
	}

}
