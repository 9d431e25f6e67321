/*
 * A test driver that acts as the user's hands: it sets preferences, starts DialerActivity through
 * StartApp, then taps keys, rows and menu items, long-presses for context menus and sends finger
 * strokes. Almost every action ends in settle, which runs the main looper and redraws the window
 * at a fixed 480 by 800 size, so background query results and animations reach the views before
 * the caller looks. launch sets the activity field that every other screen method reads, so it
 * must come first. Started intents are taken from the application's queue one at a time, so each
 * started call consumes one.
 */
package me.dialer.DialerOne;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TextView;

import me.dialer.DialerOne.host.StartApp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the dialer screen, for the main-screen tests: launch it from the launcher
 * (preferences set first, as a returning user has them), press its keys and rows, long-press them
 * for their context menus, open the action bar's menu and pick items, and fling across it.
 */
final class DialerScreen {

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Null until launch is called.
	 */
	DialerActivity activity;

	/** The user has run the app before and seen this version's news. */
	DialerScreen() {
		// Storing the app's own version as the news preference counts this version's news as
		// already seen.
		prefs.edit().putBoolean("is_first_launch_pref", false)
				.putString("show_whatsnew_dialog_prefs", About.getAppVersion(app)).commit();
	}

	DialerScreen pref(String key, Object value) {
		final SharedPreferences.Editor editor = prefs.edit();
		// Only Boolean and String values are handled; any other type fails the String cast.
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, (String) value);
		}
		editor.commit();
		return this;
	}

	/** Launches the dialer on a touch screen (no row selected, as on a phone). */
	DialerScreen launch() throws Exception {
		return launch(true);
	}

	/** Without touch mode the list keeps a selected row, as on a phone worked by its keys. */
	DialerScreen launch(boolean touch) throws Exception {
		// Touch mode is set before the activity starts so its window is created in that mode.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(touch);
		activity = (DialerActivity) StartApp.launch(null);
		return this;
	}

	/**
	 * Lets the queries (background threads) answer, the list lay out its rows and the screen draw
	 * its frames (the drawer slides while it is drawn).
	 */
	void settle() throws InterruptedException {
		// One off-screen bitmap of the fixed screen size is drawn into on every round.
		final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 12; i++) {
			// Each of the 12 rounds moves the looper clock on 100 ms and then sleeps 30 ms of real
			// time for background threads, so one settle covers 1.2 s of app time and about 0.36 s
			// of wall time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
			// The decor view is measured, laid out and drawn every round, so rows that arrive late
			// get their children and running animations step on.
			final View screen = activity.getWindow().getDecorView();
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
			screen.draw(canvas);
		}
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	void tap(int id) throws InterruptedException {
		view(id).performClick();
		settle();
	}

	void longPress(int id) throws InterruptedException {
		view(id).performLongClick();
		settle();
	}

	/** Taps the keypad keys of the digits, * and #. */
	void type(String keys) throws InterruptedException {
		final String order = "0123456789*#";
		final int[] ids = { R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
				R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine, R.id.btnStar,
				R.id.btnPound };
		for (char c : keys.toCharArray()) {
			// indexOf maps a key to its id slot, e.g. '*' gives 10 and btnStar; any character
			// outside "0123456789*#" gives -1 and the array access throws.
			view(ids[order.indexOf(c)]).performClick();
		}
		settle();
	}

	String dialText() {
		return ((TextView) view(R.id.dialTxt)).getText().toString();
	}

	List<String> rows() {
		return StartApp.rows(activity);
	}

	ListView list() {
		return (ListView) view(R.id.list);
	}

	/** The first shown row whose texts contain the given text. */
	View row(String text) {
		final List<String> rows = rows();
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				return list().getChildAt(i);
			}
		}
		fail("no row shows " + text + ": " + rows);
		// fail always throws, so this return is never reached and exists only for the compiler.
		return null;
	}

	/** Taps the row as a finger does: the list hands the tap to its item-click listener. */
	void tapRow(String text) throws InterruptedException {
		final View row = row(text);
		// The position is asked of the list rather than reused from the search, so the item id
		// passed matches the view tapped.
		final int position = list().getPositionForView(row);
		list().performItemClick(row, position, list().getItemIdAtPosition(position));
		settle();
	}

	/** Taps the view of the given id inside the row. */
	void tapIn(String text, int id) throws InterruptedException {
		row(text).findViewById(id).performClick();
		settle();
	}

	/** Drags the row sideways by dx pixels, as a finger does, away from the photo at its left. */
	void drag(String text, float dx) throws InterruptedException {
		final int[] at = new int[2];
		final View row = row(text);
		row.getLocationInWindow(at);
		// A leftward drag starts at x 440 and a rightward one at x 120, both clear of the photo;
		// dx -200 strokes from 440 to 240 across the row's vertical middle.
		final float x = dx < 0 ? 440 : 120;
		final float y = at[1] + row.getHeight() / 2f;
		fling(x, y, x + dx, y);
	}

	/** The next activity the app started, from the activity or from the application. */
	Intent started() {
		final Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		return intent;
	}

	/** "action scheme:number" of an intent that calls or messages a number. */
	static String where(Intent intent) {
		return intent.getAction() + " " + intent.getData().getScheme() + ":" + intent.getData().getSchemeSpecificPart();
	}

	void noneStarted() {
		final Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent != null) {
			fail("started " + intent);
		}
	}

	/** Long-presses the row (or a view that registered a context menu) and returns the menu shown. */
	AlertDialog contextMenu(View view) throws InterruptedException {
		// The last dialog is cleared first, so a menu from an earlier press can never be returned
		// if this press shows none.
		ShadowAlertDialog.reset();
		view.performLongClick();
		settle();
		final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no context menu", menu);
		return menu;
	}

	static List<Integer> ids(AlertDialog menu) {
		final List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// The context menu's list adapter holds MenuItems, so each entry gives its id in shown
			// order.
			ids.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getItemId());
		}
		return ids;
	}

	/** Taps the item of the shown context menu that has the given id. */
	void choose(AlertDialog menu, int id) throws InterruptedException {
		// The id is turned into its position in the list, which is what the shadow clicks by.
		final int index = ids(menu).indexOf(id);
		if (index < 0) {
			fail("menu has no item " + id + ": " + ids(menu));
		}
		shadowOf(menu).clickOnItem(index);
		settle();
	}

	/** Long-presses the row (or view) and taps the item of its context menu that has the id. */
	void contextItem(View row, int id) throws InterruptedException {
		choose(contextMenu(row), id);
	}

	/** Taps the positive button of the dialog shown last. */
	void confirm() throws InterruptedException {
		// Assumes the action just before showed a dialog; it presses that dialog's positive
		// button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * The action bar's menu as the user opens it: a tap on the overflow button, after which
	 * Android prepares the menu the activity created.
	 */
	Menu optionsMenu() throws InterruptedException {
		final ActionMenuView bar = StartApp.find(activity.getWindow().getDecorView(), ActionMenuView.class);
		for (int i = 0; i < bar.getChildCount(); i++) {
			// The overflow button is found by its class's simple name; tapping it makes the
			// activity's menu prepared as the user would see it.
			if (bar.getChildAt(i).getClass().getSimpleName().equals("OverflowMenuButton")) {
				bar.getChildAt(i).performClick();
			}
		}
		settle();
		return bar.getMenu();
	}

	/** Opens the action bar's menu and taps the item with that id. */
	void option(int id) throws InterruptedException {
		// Flags 0 runs the item's action as a plain selection.
		optionsMenu().performIdentifierAction(id, 0);
		settle();
	}

	/** A quick finger stroke (a fling) from (x1, y1) to (x2, y2) on the screen. */
	void fling(float x1, float y1, float x2, float y2) throws InterruptedException {
		stroke(x1, y1, x2, y2, 100);
	}

	/** A finger moving from (x1, y1) to (x2, y2) on the screen within the given time. */
	void stroke(float x1, float y1, float x2, float y2, long ms) throws InterruptedException {
		final long down = SystemClock.uptimeMillis();
		// All events share the down time; the stroke is split into five equal steps, with four
		// moves and then the up at the end.
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int step = 1; step <= 4; step++) {
			// For a 100 ms fling the moves are stamped at 20, 40, 60 and 80 ms, each 1/5 further
			// along the line, and the up comes at 100 ms.
			activity.dispatchTouchEvent(MotionEvent.obtain(down, down + step * ms / 5, MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * step / 5, y1 + (y2 - y1) * step / 5, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + ms, MotionEvent.ACTION_UP, x2, y2, 0));
		settle();
	}
}
