/*
 * Drives MainActivity under Robolectric against an ApiServer that each test starts fresh on the
 * port of the configured API base URL. startApp waits for the show to load and registers each
 * episode's audio with ShadowMediaPlayer. The helpers sign in, build menus, tap episodes, let the
 * drawer animation run and build chat rows from the adapter. All asynchronous work is awaited
 * through _waitFor, which idles the main looper until a condition holds. Tests change _server.data
 * to alter what the app fetches next, or call ban to push feed events.
 */
package com.telmezo.custom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.telmezo.custom.chat.ChatMessagesAdapter;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.prod.app_11864.R;
import com.telmezo.custom.show.ShowFragment;
import com.telmezo.lib.api.resources.*;
import com.telmezo.lib.api.resources.EpisodeMessage.Status;
import com.telmezo.lib.audio.player.*;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.lists.PaginatedListView;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.*;

import stubserver.ApiServer;

/** The app's jobs, from MainActivity as Robolectric starts it, against the stub API server. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private ApiServer _server;
	private ActivityController<MainActivity> _controller;
	private MainActivity _activity;
	private UserManager _users;

	@Before
	public void startApp() throws Exception {
		// Each test's server reads the data file again, so edits made in one test do not carry
		// over to the next.
		_server = new ApiServer(Uri.parse(CustomAppConfig.getCurrent().getApiBaseUrl()).getPort());
		// setup() creates, starts and resumes the activity and makes it visible.
		_controller = Robolectric.buildActivity(MainActivity.class).setup();
		_activity = _controller.get();
		_users = Managers.getManager(UserManager.class);
		// The show arrives asynchronously, and the loop below needs its episodes.
		_waitFor(() -> Managers.getManager(DataManager.class).getShow().isLoaded());
		// The host's part: the audio that Robolectric's media player can prepare
		for (Episode episode : Managers.getManager(DataManager.class).getShow().getEpisodes()) {
			// MediaInfo(60000, 0) gives each source a 60000 ms duration and no preparation delay,
			// so preparing can reach LOADED at once.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode.getAudioUrl()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
	}

	@After
	public void stopApp() {
		// The activity is taken down first so it stops using the server before the server goes.
		_controller.pause().stop().destroy();
		// A delay of 0 stops the server at once and frees the port for the next test's server.
		_server.stop();
	}

	/** Runs the main looper until the condition holds. */
	private static void _waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms for up to 5000 ms; a condition already true returns without idling.
		for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs the tasks posted to the main thread, such as the app's handling of network
			// answers.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void _signIn(String email, String password) throws Exception {
		_users.login(email, password, user -> {}, null);
		// Completion is judged by isUserLogged, which only turns true once the login answer has
		// been stored.
		_waitFor(_users::isUserLogged);
	}

	private Menu _menu() {
		Menu menu = new MenuBuilder(_activity);
		_activity.onCreateOptionsMenu(menu);
		// Both calls run, as the framework would, so item visibility reflects the current state.
		_activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Taps the episode in the show's list and lets the player load it and the drawer open. */
	private void _loadEpisode(int position) throws Exception {
		((ListView) _activity.findViewById(R.id.show_episodes)).performItemClick(null, position, 0);
		// The tap opens the player drawer, so it is settled before waiting for the audio.
		_settleDrawer();
		_waitFor(() -> Managers.getManager(PlayerManager.class).getLoadingState() == LoadingState.LOADED);
	}

	private void _settleDrawer() {
		DrawerLayout drawer = _activity.findViewById(R.id.main_layout);
		// Fifty 16 ms frames give 800 ms of main-looper time, each followed by computeScroll, so
		// the drawer can reach its end position.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
	}

	private String _text(int id) {
		return ((TextView) _activity.findViewById(id)).getText().toString();
	}

	private void _send(String message) {
		EditText field = _activity.findViewById(R.id.chat_send_message);
		field.setText(message);
		// The message goes out through the keyboard's send action.
		field.onEditorAction(EditorInfo.IME_ACTION_SEND);
	}

	/** The chat's messages, once an episode is loaded. */
	private ChatMessagesAdapter _adapter() {
		return (ChatMessagesAdapter) ((ListView) _activity.findViewById(R.id.chat_messages_view)).getAdapter();
	}

	private View _row(int position) {
		// No view is passed for reuse, so each call builds a row from the message's current
		// metadata.
		return _adapter().getView(position, null, _activity.findViewById(R.id.chat_messages_view));
	}

	// Main screen, menu and sign-in

	/** Also the launcher that the README names: it prints what the main screen shows. */
	@Test
	public void startShowsTheShow() {
		System.out.println("Action bar: " + _text(R.id.actionbar_main_title) + "\nShow: " + _text(R.id.show_title) + ", " + _text(R.id.show_description)
				+ "\nEpisodes: " + Managers.getManager(DataManager.class).getShow().getEpisodes());
		assertEquals("Night Owls", _text(R.id.actionbar_main_title));
		// The first Analytics log is expected to be the show screen.
		assertEquals("/show", ShadowLog.getLogsForTag("Analytics").get(0).msg);
	}

	@Test
	public void showNotLoadedYetShowsTheRefreshState() {
		ShowFragment show = (ShowFragment) _activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
		// A Show built from an empty object is expected to count as not loaded.
		show.onEventMainThread(new ShowUpdateSuccessEvent(new Show(new JSONObject())));
		assertTrue(_activity.findViewById(R.id.actionbar_refresh).isShown());
	}

	@Test
	public void onlyRefreshFetchesTheLoadedShowAgain() throws Exception {
		_server.data.getJSONObject("app").getJSONObject("show").put("title", "Day Owls");
		// An unforced sync after load is expected not to refetch; the 300 ms sleep and the idle
		// give any request time to answer, so the old title proves nothing was applied.
		Managers.getManager(DataManager.class).syncData(false);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Night Owls", _text(R.id.show_title));
		_activity._onMenuItemRefreshClick();
		_waitFor(() -> _text(R.id.actionbar_main_title).equals("Day Owls"));
	}

	@Test
	public void menuFollowsSignInAuthorshipAndHelpEmail() throws Exception {
		Menu menu = _menu();
		// Signed out, only login and help are expected.
		assertTrue(menu.findItem(R.id.menu_login).isVisible() && menu.findItem(R.id.menu_help).isVisible());
		assertFalse(menu.findItem(R.id.menu_logout).isVisible() || menu.findItem(R.id.menu_refresh).isVisible());
		_signIn("leo@example.com", "listen123");
		assertFalse(_menu().findItem(R.id.menu_refresh).isVisible());
		_activity.onOptionsItemSelected(_menu().findItem(R.id.menu_logout));
		assertTrue(_menu().findItem(R.id.menu_login).isVisible());
		_signIn("rita@example.com", "host123");
		// Refresh is expected for the second account and not the first, following authorship as
		// the test's name puts it.
		assertTrue(_menu().findItem(R.id.menu_refresh).isVisible());
		_server.data.getJSONObject("app").remove("help_email");
		_activity._onMenuItemRefreshClick();
		// Dropping help_email and refreshing is expected to hide Help.
		_waitFor(() -> !_menu().findItem(R.id.menu_help).isVisible());
	}

	@Test
	public void helpMailsSupportOrSaysWhyNot() throws Exception {
		_activity.onOptionsItemSelected(_menu().findItem(R.id.menu_help));
		shadowOf(Looper.getMainLooper()).idle();
		// The help action is expected to start a chooser that carries the mail intent in
		// EXTRA_INTENT.
		Intent mail = shadowOf(_activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:help@example.com", mail.getDataString());
		// An empty help_email is expected to make the help action toast instead of mailing.
		_server.data.getJSONObject("app").put("help_email", "");
		_activity._onMenuItemRefreshClick();
		_waitFor(() -> Managers.getManager(DataManager.class).getApp().getHelpEmail().isEmpty());
		_activity._onMenuItemHelpClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No help e-mail is configured", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backLeavesWhenTheShowDoesNotTakeIt() {
		_activity.onBackPressed();
		// With no drawer open, back finishes the activity.
		assertTrue(_activity.isFinishing());
	}

	@Test
	public void menuLoginSignsIn() throws Exception {
		_activity.onOptionsItemSelected(_menu().findItem(R.id.menu_login));
		// The login screen is built from the intent the menu item started.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(_activity).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.login_email)).setText("leo@example.com");
		// Three tries: an empty password should toast login_empty, "wrong" should toast the
		// server's 401 message, and the right password should finish with no toast.
		for (String password : new String[] {"", "wrong", "listen123"}) {
			((EditText) login.findViewById(R.id.login_password)).setText(password);
			login.findViewById(R.id.login_button).performClick();
			// Waits for whichever outcome comes first.
			_waitFor(() -> ShadowToast.getTextOfLatestToast() != null || login.isFinishing());
			assertEquals(password.isEmpty() ? login.getString(R.string.login_empty) : password.equals("wrong") ? "Wrong e-mail or password" : null, ShadowToast.getTextOfLatestToast());
			// Cleared so the next round does not see this round's toast.
			ShadowToast.reset();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(_menu().findItem(R.id.menu_logout).isVisible());
	}

	@Test
	public void startFetchesTheProfileOfAKeptSession() throws Exception {
		_signIn("nia@example.com", "new123");
		// The third user entry is taken to be this account; after the restart, the app is expected
		// to fetch "me" again and store the changed flag.
		_server.data.getJSONArray("users").getJSONObject(2).put("verified", true);
		_controller.stop().start();
		_waitFor(() -> _users.getUser().isVerified());
	}

	@Test
	public void unverifiedUserOpensAccountVerification() throws Exception {
		_signIn("nia@example.com", "new123");
		_loadEpisode(0);
		_activity.findViewById(R.id.chat_send_unverified).performClick();
		Uri uri = shadowOf(_activity).getNextStartedActivity().getData();
		// appendQueryParameter percent-encodes the redirect, which the expected string spells out.
		assertEquals("http://localhost:8765/login/digest?token=" + _users.getToken() + "&redirect=http%3A%2F%2Flocalhost%3A8765%2Faccount%2Fverify", uri.toString());
	}

	@Test
	public void tappedEpisodeLoadsInTheOpenPlayer() throws Exception {
		DrawerLayout drawer = _activity.findViewById(R.id.main_layout);
		// The player drawer stays locked closed until an episode is loaded.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.RIGHT));
		_loadEpisode(1);
		assertTrue(drawer.isDrawerOpen(Gravity.RIGHT) && _activity.findViewById(R.id.actionbar_button_player_close).isShown());
		assertEquals("Morning after", _text(R.id.player_title));
		// This episode's chat is expected to be empty.
		_waitFor(() -> _activity.findViewById(R.id.chat_empty_view).isShown());
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.equals("/player")));
	}

	@Test
	public void buttonsSwipeAndBackOpenAndCloseThePlayer() throws Exception {
		DrawerLayout drawer = _activity.findViewById(R.id.main_layout);
		View open = _activity.findViewById(R.id.actionbar_button_player_open);
		_loadEpisode(0);
		_activity.findViewById(R.id.actionbar_button_player_close).performClick();
		_settleDrawer();
		assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
		open.performClick();
		_settleDrawer();
		_activity.onBackPressed();
		_settleDrawer();
		// Back is expected to close the open drawer instead of finishing the activity.
		assertFalse(drawer.isDrawerOpen(Gravity.RIGHT) || _activity.isFinishing());
		assertTrue(open.isShown());
		drawer.openDrawer(Gravity.RIGHT);
		_settleDrawer();
		// The open button is expected to show only while the drawer is closed.
		assertFalse(open.isShown());
	}

	// Chat and bans

	private void _openChat(String email, String password) throws Exception {
		_signIn(email, password);
		_loadEpisode(0);
		// Five is one full page of the server's page size.
		_waitFor(() -> _adapter().getCount() == 5);
	}

	private boolean _sent(String text) throws Exception {
		// The server's request handling and ban are synchronized on this same object, so this read
		// does not overlap a change to the messages.
		synchronized (_server) {
			return _server.data.getJSONArray("messages").toString().contains(text);
		}
	}

	private Status _status(int position) {
		return _adapter().getItem(position).getMetadata("status", Status.class);
	}

	@Test
	public void streamShowsNewestPageFirstAndOlderOnScroll() throws Exception {
		_openChat("leo@example.com", "listen123");
		assertEquals("Turn it up \uD83D\uDD25", ((TextView) _row(1).findViewById(R.id.chat_item_message_text)).getText().toString());
		assertEquals(R.id.chat_item_status, ((ViewGroup) ((ViewGroup) _row(1)).getChildAt(0)).getChildAt(0).getId());
		PaginatedListView list = _activity.findViewById(R.id.chat_messages_view);
		// First visible 0, 5 visible, 5 in all puts the end in view, which should load the next
		// page; 7 means 5 plus 2 older messages.
		list.onScroll(list, 0, 5, 5);
		_waitFor(() -> _adapter().getCount() == 7);
	}

	@Test
	public void sentMessageGoesOnTopPendingThenSent() throws Exception {
		_openChat("leo@example.com", "listen123");
		// Empty text is expected to send nothing, so the count below is 6: the first page of 5
		// plus "Hi all".
		_send("");
		_send("Hi all");
		// Checked before the looper runs, so the server's answer cannot have been applied yet.
		assertEquals(Status.SENDING, _status(0));
		assertEquals(View.VISIBLE, _row(0).findViewById(R.id.chat_item_status).getVisibility());
		_waitFor(() -> _status(0) == Status.SEND_SUCCESS && _sent("Hi all"));
		assertEquals(6, _adapter().getCount());
		assertEquals("", _text(R.id.chat_send_message));
	}

	@Test
	public void sendingSignedOutAsksToSignInFirst() throws Exception {
		_loadEpisode(0);
		_send("Me too");
		// A signed-out send asks for login; cancelling it should keep the typed text.
		shadowOf(_activity).receiveResult(shadowOf(_activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("Me too", _text(R.id.chat_send_message));
		_send("Me too");
		_signIn("leo@example.com", "listen123");
		shadowOf(_activity).receiveResult(shadowOf(_activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// An OK result after signing in is expected to send the kept text.
		_waitFor(() -> _sent("Me too"));
	}

	@Test
	public void failedMessageRetries() throws Exception {
		_openChat("leo@example.com", "listen123");
		JSONArray episodes = _server.data.getJSONArray("episodes");
		// Without the episode, the server's _find refuses the post with 404.
		Object episode = episodes.remove(0);
		_send("Lost");
		_waitFor(() -> _status(0) == Status.SEND_FAILURE);
		// A failed message is dimmed to 0.25.
		assertEquals(0.25f, _row(0).findViewById(R.id.chat_item_baloon).getAlpha(), 0);
		_row(0).performLongClick();
		// A failed message offers retry, not delete.
		assertEquals(View.GONE, _row(0).findViewById(R.id.chat_item_delete_button).getVisibility());
		// The episode goes back at the end of the list; _find matches by id, so the order does not
		// matter.
		episodes.put(episode);
		_row(0).findViewById(R.id.chat_item_retry_button).performClick();
		_waitFor(() -> _sent("Lost"));
	}

	@Test
	public void longPressDeletesOwnMessage() throws Exception {
		_openChat("leo@example.com", "listen123");
		// Row 0 is not this user's message, so it offers no delete.
		assertEquals(View.GONE, _row(0).findViewById(R.id.chat_item_delete_button).getVisibility());
		EpisodeMessage mine = _adapter().getItem(1);
		_row(1).performLongClick();
		assertEquals(View.VISIBLE, _row(1).findViewById(R.id.chat_item_actions).getVisibility());
		_row(1).performClick();
		assertEquals(View.GONE, _row(1).findViewById(R.id.chat_item_actions).getVisibility());
		_row(1).findViewById(R.id.chat_item_delete_button).performClick();
		// The message must leave both the adapter and the server's data.
		_waitFor(() -> _adapter().getPosition(mine) < 0 && !_sent("Turn it up"));
	}

	@Test
	public void ownerMayDeleteAnyMessageAndRowsShowItsStatus() throws Exception {
		_openChat("rita@example.com", "host123");
		EpisodeMessage message = _adapter().getItem(1);
		assertEquals(View.VISIBLE, _row(1).findViewById(R.id.chat_item_delete_button).getVisibility());
		// Status changes show on the next built row, since _row never reuses a view.
		message.setMetadata("status", Status.DELETING);
		assertEquals(0.25f, _row(1).findViewById(R.id.chat_item_baloon).getAlpha(), 0);
		message.setMetadata("status", Status.DELETE_FAILURE);
		// DELETE_FAILURE is expected to show the error icon at full alpha.
		assertEquals(R.drawable.chat_icon_error, shadowOf(((ImageView) _row(1).findViewById(R.id.chat_item_status)).getDrawable()).getCreatedFromResId());
		assertEquals(1f, _row(1).findViewById(R.id.chat_item_baloon).getAlpha(), 0);
		_row(1).performLongClick();
		View list = _activity.findViewById(R.id.chat_messages_view);
		// A touch down anywhere on the list is expected to hide the open actions.
		shadowOf(list).getOnTouchListener().onTouch(list, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertFalse(message.getMetadata("actionsVisible", Boolean.class));
	}

	@Test
	public void skinColourTintsOwnBalloons() throws Exception {
		_openChat("leo@example.com", "listen123");
		// An opaque red in ARGB; a refresh should tint this user's balloon with it.
		_server.data.getJSONObject("app").put("skin_selection_color", 0xffff0000);
		_activity._onMenuItemRefreshClick();
		ColorFilter red = new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY);
		_waitFor(() -> red.equals(_row(1).findViewById(R.id.chat_item_baloon).getBackground().getColorFilter()));
	}

	@Test
	public void realtimeBanRemovesMessagesAndTheInputUntilUnban() throws Exception {
		_openChat("leo@example.com", "listen123");
		EpisodeMessage leos = _adapter().getItem(1);
		// ban answers the number of open feeds, so this retries until the app's feed is
		// registered; an event sent earlier would reach no one.
		_waitFor(() -> _server.ban(1, 2, true) > 0);
		_waitFor(() -> _activity.findViewById(R.id.chat_send_banned).isShown());
		assertEquals(-1, _adapter().getPosition(leos));
		_server.ban(1, 2, false);
		_waitFor(() -> _activity.findViewById(R.id.chat_send_message).isShown());
		// Unbanning brings the input back, but not the messages already removed.
		assertEquals(-1, _adapter().getPosition(leos));
	}

	@Test
	public void refusedSendCountsAsBan() throws Exception {
		// Banned before the chat opens, no feed event arrives, so only the 403 refusal of the send
		// can switch the input to the banned state.
		_server.ban(1, 2, true);
		_signIn("leo@example.com", "listen123");
		_loadEpisode(0);
		_send("Hello?");
		_waitFor(() -> _activity.findViewById(R.id.chat_send_banned).isShown());
	}
}
