package com.telmezo.custom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.player.PlayerFragment;
import com.telmezo.custom.prod.app_11864.R;
import com.telmezo.custom.show.ShowFragment;
import com.telmezo.lib.audio.player.LoadingState;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.support.HockeyAppService;
import com.telmezo.lib.user.UserManager;

/**
 * The MainActivity is the root activity of application, hosting a navigation drawer
 * with player in it and showing on the main content area the show details
 */
public class MainActivity extends MenuActivity {
	// Import views
	private DrawerLayout      _drawerLayout;
	private View              _actionBarNormal;
	private View              _actionBarRefresh;
	private TextView          _actionBarTitle;
	private ImageButton       _actionBarPlayerOpenButton;
	private ImageButton       _actionBarPlayerCloseButton;
	
	// Import fragments
	private PlayerFragment _playerFragment;
	
	// Managers
	private PlayerManager _playerManager;
	
	// Internal variables
	private boolean _playerVisible  = false;
	private HockeyAppService _hockeyApp;
	
	
	/**
	 * On create
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    System.out.println("onCreate");
	    setContentView(R.layout.activity_main);
	    
	    // Load managers
	    _playerManager = Managers.getManager(PlayerManager.class);
	    
	    // Setup HockeyApp support
		CustomAppConfig appConfig = CustomAppConfig.getCurrent();
	    _hockeyApp = new HockeyAppService(this, appConfig, appConfig.isHockeyAppCrashEnabled(), appConfig.isHockeyAppUpdateEnabled());
	    _hockeyApp.checkForUpdates();
	    
	    // Resolve drawer layout
	    _drawerLayout  = findViewById(R.id.main_layout);
	    // Keeps _playerVisible in step when the user swipes the drawer open or closed, not only
	    // when the action bar buttons are used.
	    _drawerLayout.setDrawerListener(new DrawerChangeListener());
	    
	    // Resolve the player fragment, creating it if not restored
	    _playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.main_drawer);
	    // After a configuration change the fragment manager restores the player fragment into the
	    // drawer, so a new one is created only when none exists. Otherwise a second player would
	    // be added.
	    if (_playerFragment == null) {
			_playerFragment = new PlayerFragment();
			 getSupportFragmentManager().beginTransaction().replace(R.id.main_drawer, _playerFragment).commit();
	    }
	    
	    // Resolve content view
	    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);
	    // A restored content fragment keeps its own back stack, so it is left in place and only
	    // tracking is refreshed. A new ShowFragment is installed only on a fresh start.
	    if (currentFragment != null) {
	        updateAnalyticsTracking();
	    } else {
	    	_switchRootContent(new ShowFragment());
	    }
	}
	
	@Override
    protected void onCreateActionBar (ActionBar actionBar, Bundle savedInstanceState) {
		super.onCreateActionBar(actionBar, savedInstanceState);
		
    	// Resolve action bar custom view
    	actionBar.setCustomView(R.layout.actionbar_main);
    	_actionBarNormal             = actionBar.getCustomView().findViewById(R.id.actionbar_normal);
    	_actionBarRefresh            = actionBar.getCustomView().findViewById(R.id.actionbar_refresh);
    	_actionBarPlayerCloseButton  = actionBar.getCustomView().findViewById(R.id.actionbar_button_player_close);
    	_actionBarPlayerOpenButton   = actionBar.getCustomView().findViewById(R.id.actionbar_button_player_open);
    	_actionBarTitle              = actionBar.getCustomView().findViewById(R.id.actionbar_main_title);
    	
    	// Setup
    	_actionBarPlayerCloseButton.setOnClickListener(new PlayerCloseButtonListener());
    	_actionBarPlayerOpenButton.setOnClickListener(new PlayerOpenButtonListener());
    	
    	// Set the app name as title
    	_actionBarTitle.setText(CustomAppConfig.getCurrent().getStoreAppName());
	}
	
	@Override
	protected BaseFragment _getCurrentlyVisibleFragment() {
		// The open player covers the content, so it counts as the visible fragment. Otherwise the
		// main frame's fragment is returned, which may be null if nothing has been added yet.
		if (_playerVisible) {
			return _playerFragment;
		}
		else {
			return (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.main_frame);
		}
	}
	
	/**
	 * On start
	 */
	@Override
	protected void onStart() {
		// super.onStart registers this activity on the EventBus, so events posted from here on are
		// delivered. Loading changes missed while stopped are replayed below by building an event
		// from the manager's current state.
		super.onStart();
		
		// Make sure user and data are synced with the server
		Managers.getManager(UserManager.class).syncUser(false);
		Managers.getManager(DataManager.class).syncData(false);
		
		// Handle player state
		onEventMainThread(new PlayerLoadingChangeEvent(
			_playerManager.getLoadingState(), 
			_playerManager.getCurrentEpisode()
		));
		_updatePlayerLockState();
		
		// Post the function to update the drawer state to a deferred action to give time
		// to the view to update and avoid having multiple redraw when opening the drawer.
		_drawerLayout.post(new DeferredDrawerSyncState());
		
		// Enable hockeyapp integration
		_hockeyApp.checkForCrashes();
	}
	
	
	/**
	 * When back button is pressed
	 */
	@Override
	public void onBackPressed() {
		// If the player is visible, give it an opportunity to handle the back pressed
		if (_playerVisible && _playerFragment != null) {
			// The player gets the back press first, and only while it is shown.
			if (_playerFragment.onBackPressed()) {
				// Handled by the player
				return;
			}
		}
		
		// If the player is visible, close it
		if (_playerVisible) {
			// While the player is open, back closes the drawer instead of leaving the activity.
			_closePlayer();
		}
		else {
			// Give the fragment a chance to handle the back button
			// before continuing with standard back button behavior
			BaseFragment mainFragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.main_frame);
			// With no content fragment, or one that declines the press, the default back behaviour
			// runs.
			if (mainFragment == null || !mainFragment.onBackPressed()) {
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Set action bar state
	 */
	public void setActionBarState (ActionBarState state) {
		// This can be called before onCreateActionBar has resolved the views. In that case it does
		// nothing.
		if (_actionBarNormal == null || _actionBarRefresh == null) return;
		
		_actionBarNormal.setVisibility(state == ActionBarState.NORMAL ? View.VISIBLE : View.GONE);
		_actionBarRefresh.setVisibility(state == ActionBarState.REFRESH ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Open player
	 */
	protected void _openPlayer () {
		// The state is set before the drawer animates. onDrawerOpened later repeats the same
		// update, which has no further effect.
		_playerVisible = true;
		_updatePlayerButton();
		_onPlayerVisibilityChange();
		
		_drawerLayout.openDrawer(Gravity.RIGHT);
	}
	
	/**
	 * Close player
	 */
	protected void _closePlayer () {
		_playerVisible = false;
		_updatePlayerButton();
		_onPlayerVisibilityChange();
		
		_drawerLayout.closeDrawer(Gravity.RIGHT);
	}
	
	/**
	 * Replace the main frame
	 */
	private void _switchRootContent (Fragment fragment) {
		// Clear the fragment back stack, cause switching the root content
		// means to clear the history and display the new root.
		FragmentManager fm = getSupportFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the new fragment as
		// the only history.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(R.id.main_frame, fragment).commit();
		// Runs the commit now, so the main frame already holds the new fragment when tracking is
		// updated below.
		fm.executePendingTransactions();
		
		// Update analytics tracking
		updateAnalyticsTracking();
	}
	
	/**
	 * Update player lock state
	 */
	private void _updatePlayerLockState () {
		// While nothing is loaded, the drawer is locked closed and cannot be swiped open.
		if (_playerManager.getLoadingState() != LoadingState.UNLOADED) {
			_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
		}
		else {
			_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);		
		}
	}

	/**
	 * Update player button visibility
	 */
	private void _updatePlayerButton () {
		if (_playerVisible) {
			_actionBarPlayerOpenButton.setVisibility(View.GONE);
			_actionBarPlayerCloseButton.setVisibility(View.VISIBLE);
		}
		else {
			// The open button appears only once an episode is loading or loaded.
			_actionBarPlayerOpenButton.setVisibility(_playerManager.getLoadingState() != LoadingState.UNLOADED ? View.VISIBLE : View.GONE);
			_actionBarPlayerCloseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Set player visible
	 */
	private void _onPlayerOpened () {
		_playerVisible = true;
		_updatePlayerButton();
		_onPlayerVisibilityChange();
	}
	
	/**
	 * Set player hidden
	 */
	private void _onPlayerClosed () {
		_playerVisible = false;
		_updatePlayerButton();
		_onPlayerVisibilityChange();
	}
	
	/**
	 * On player visibility changed
	 */
	protected void _onPlayerVisibilityChange () {
		if (_playerFragment != null) {
			_playerFragment.setUserVisibleHint(_playerVisible);
		}
		
		// Update analytics tracking
		updateAnalyticsTracking();
	}
	
	/**
	 * Handle player loading change events
	 */
	public void onEventMainThread (PlayerLoadingChangeEvent event) {
		_updatePlayerButton();
		_updatePlayerLockState();
		
		// If the player loading is starting ensure to open it
		if (event.getState() == LoadingState.LOADING) {
			_openPlayer();
		}
	}
	
	/**
	 * Handle show update success event
	 */
	public void onEventMainThread (ShowUpdateSuccessEvent event) {
		// Replaces the store app name set in onCreateActionBar with the show title.
		_actionBarTitle.setText(event.getShow().getTitle());
	}
	
	
	/**
	 * Private implementation of the drawer listener to synchronize the PlayerFragment relative state
	 */
	private class DrawerChangeListener implements DrawerLayout.DrawerListener {
		@Override
		public void onDrawerSlide(View view, float v) {}

		@Override
		public void onDrawerStateChanged(int i) {}

		@Override
		public void onDrawerOpened(View view) {
			_onPlayerOpened();
		}

		@Override
		public void onDrawerClosed(View view) {
			_onPlayerClosed();
		}
	}
	
	/**
	 * Action bar state enumeration
	 */
	public enum ActionBarState {
		NORMAL,
		REFRESH
	}

	
	
	/**
	 * Player open button listener
	 */
	private class PlayerOpenButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			_openPlayer();
		}
	}
	
	/**
	 * Player close button listener
	 */
	private class PlayerCloseButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			_closePlayer();
		}
	}
	
	/**
	 * Runnable to sync user visibility hint after it can be sure that all
	 * resume methods have been called.
	 */
	private class DeferredDrawerSyncState implements Runnable {
		@Override
		public void run() {
			// Reads the drawer's real state after the views have settled, because it may differ
			// from _playerVisible after a restore.
			if (_drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				_onPlayerOpened();
			} else {
				_onPlayerClosed();
			}
		}
	}
}
