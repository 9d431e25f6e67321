/*
 * Checks that ContactPhoneLoader stores a contact's number list as the tag of a row's phone view.
 * It also checks that when the same view is then loaded for a contact without numbers, the view
 * ends up INVISIBLE and the earlier tag is cleared.
 */
package me.dialer.DialerOne.utils.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.host.Host;

/** The primary number and the number list that ContactPhoneLoader puts on a contact row. */
@RunWith(RobolectricTestRunner.class)
public class ContactPhoneLoaderTest {

	@Test
	public void rowReusedForAContactWithoutNumbersDropsTheEarlierNumbers() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Host.start(app);
		final ContactPhoneLoader loader = new ContactPhoneLoader(app);
		final LinearLayout row = new LinearLayout(app);
		final TextView phone = new TextView(app);
		final TextView label = new TextView(app);
		label.setId(R.id.label);
		row.addView(phone);
		row.addView(label);

		// Anna Bell (contact 1) has two numbers, Eve Fox (contact 4) none.
		loader.loadPhones(phone, 1);
		// The result arrives asynchronously, so the test polls until the tag is non-null. A list
		// of two means the first load finished.
		load(() -> phone.getTag() != null);
		assertEquals(2, ((List<?>) phone.getTag()).size());
		loader.loadPhones(phone, 4);
		// The second load counts as done only when the view turns INVISIBLE. Checking the tag
		// before then could still see the earlier list.
		load(() -> phone.getVisibility() == View.INVISIBLE);
		assertNull(phone.getTag());
		loader.stop();
	}

	/**
	 * Polls up to 500 times, 10 ms apart (about 5 s), and runs pending main-looper work each
	 * round. On timeout it returns quietly, and the caller's assertions then fail.
	 */
	private static void load(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
