/*
 * The host's start of the app under Robolectric (test-side only, not one of the app's tests):
 * registers the contacts and call-log stand-ins filled from stubs/host/data/contacts.json, lets
 * Robolectric create the application from the manifest, launches the manifest's launcher activity,
 * prints the rows the main list shows and writes a picture of the screen to target/screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package me.dialer.DialerOne.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.dialer.DialerOne.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;

	@Test
	public void start() throws Exception {
		final Activity activity = launch(null);
		final java.util.List<String> rows = rows(activity);
		System.out.println("Main list of " + activity.getClass().getSimpleName() + ", " + rows.size() + " rows shown:");
		for (int i = 0; i < rows.size(); i++) {
			System.out.println("  " + (i + 1) + ": " + rows.get(i));
		}

		final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		activity.getWindow().getDecorView().draw(new Canvas(bitmap));
		final File png = new File(System.getProperty("basedir", "."), "target/screen.png");
		png.getParentFile().mkdirs();
		final OutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Screen written to " + png.getPath());
	}

	/**
	 * Does the host's part (Host.start), then launches the manifest's launcher activity with its
	 * launch intent, or with the given intent when it is not null, and lets it settle.
	 */
	public static Activity launch(Intent intent) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Host.start(app);
		final Intent launch = intent != null ? intent
				: app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		settle(activity);
		return activity;
	}

	/**
	 * The queries run on background threads and answer on the main looper; delayed work (such as
	 * the caller-id refresh) runs as the looper's clock moves on.
	 */
	public static void settle(Activity activity) throws InterruptedException {
		// Settling is always 40 rounds, never a wait until the queries finish: 40 × 100 ms gives 4
		// seconds of looper time, with 50 ms of real time per round for the background threads.
		// Work due later than that, or threads slower than that, is not seen.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			layout(activity.getWindow().getDecorView());
		}
	}

	/** The visible texts of each row the main list shows, joined by " | ". */
	public static java.util.List<String> rows(Activity activity) {
		return rows((ViewGroup) activity.findViewById(R.id.list));
	}

	/** The visible texts of each row the list shows, joined by " | ". */
	public static java.util.List<String> rows(ViewGroup list) {
		final java.util.List<String> rows = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			final StringBuilder texts = new StringBuilder();
			visibleTexts(list.getChildAt(i), texts);
			rows.add(texts.toString());
		}
		return rows;
	}

	private static void layout(View screen) {
		// The screen is always measured and laid out at exactly 480×800, the size of the picture,
		// whatever display size is configured.
		screen.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, WIDTH, HEIGHT);
	}

	/** Appends the non-empty texts of the visible text views in the view, separated by " | ". */
	public static void visibleTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The first view of that type in the view's tree, the view itself included, or null. */
	public static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
