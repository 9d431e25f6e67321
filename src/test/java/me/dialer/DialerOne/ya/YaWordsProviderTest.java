/*
 * Runs the keyword content provider through a ContentResolver. First use fills it from its bundled
 * asset; then query, insert, getType, update and delete are checked on the words URI and on the
 * single-row URI that insert returns. Unknown paths must be rejected, and a rejected bulkInsert
 * must not keep a later insert from another thread waiting. The last test checks
 * ContactsUtils.CsvReader on quoted fields that span lines and hold tabs and doubled quotes.
 */
package me.dialer.DialerOne.ya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.ya.db.YaWordsDatabaseHelper;

/** J72: the keyword provider the dialer's company search suggestions read. */
@RunWith(RobolectricTestRunner.class)
public class YaWordsProviderTest {

	private static final Uri WORDS = Uri.parse("content://me.dialer.DialerOne.ya.db.YaWordsDatabase/words");

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void filledFromAssetOnFirstUseThenQueryInsertUpdateDeleteWork() {
		// Every word of the asset, best rated first; synonyms share a category.
		List<String> words = words(WORDS, null, null);
		// 73 is the full asset, and the count returns to it once the inserted row is deleted.
		assertEquals(73, words.size());
		assertEquals(words("drugstore", "pharmacy", "аптека"), words(WORDS, "cat_id = ?", new String[] {"1"}));
		assertTrue(words.get(0), words.get(0).matches("аптека|pharmacy|drugstore"));
		// GLOB uses * as its wildcard and is case-sensitive: "pharm*" matches pharmacy, while
		// "dentist" matches only that exact word.
		assertEquals(words("pharmacy", "dentist"), words(WORDS, "word GLOB ? OR word GLOB ?", new String[] {"pharm*", "dentist"}));

		final ContentValues values = new ContentValues();
		values.put("rating", 99);
		values.put("word", "bakery");
		values.put("cat_id", 31);
		// insert returns a URI for the new row, and getType on it gives the single-item MIME type.
		final Uri bakery = resolver.insert(WORDS, values);
		assertEquals("vnd.android.cursor.item/vnd.DialerOne.words", resolver.getType(bakery));
		assertEquals(words("bakery"), words(bakery, null, null));
		// With rating 99, the new word must lead the default ordering.
		assertEquals("bakery", words(WORDS, null, null).get(0));

		values.put("word", "bread");
		// An update through the row URI touches exactly that row, so cat_id 31 then holds bread
		// alone.
		assertEquals(1, resolver.update(bakery, values, null, null));
		assertEquals(words("bread"), words(WORDS, "cat_id = ?", new String[] {"31"}));

		assertEquals(1, resolver.delete(bakery, null, null));
		assertTrue(words(bakery, null, null).isEmpty());
		assertEquals(73, words(WORDS, null, null).size());
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownUriIsRejected() {
		// "all" under words matches no path of the provider, so query throws.
		resolver.query(Uri.withAppendedPath(WORDS, "all"), null, null, null, null);
	}

	@Test
	public void rejectedBulkInsertLeavesTheWordsWritable() throws Exception {
		try {
			// The rejected call runs first. If it left the database held, the insert below would
			// wait.
			resolver.bulkInsert(Uri.withAppendedPath(WORDS, "all"), new ContentValues[0]);
		} catch (IllegalArgumentException expected) {
		}
		final ContentValues values = new ContentValues();
		values.put("word", "bakery");
		// The insert runs on a daemon thread joined for at most 5 s, so a waiting insert fails the
		// test instead of hanging it.
		final Thread insert = new Thread(() -> resolver.insert(WORDS, values));
		insert.setDaemon(true);
		insert.start();
		insert.join(5000);
		assertFalse(insert.isAlive());
	}

	/** An updated words.txt is read by CsvReader, tab-delimited, as the provider's helper reads it. */
	@Test
	public void quotedWordOverTwoLinesKeepsItsDoubledQuotes() throws Exception {
		// Inside quotes, the newline and tab are kept as text and each doubled quote becomes one.
		// The line therefore splits into three fields: 9, the quoted text and 4.
		assertEquals(words("9", "late\nnight \"24\t7\" cafe", "4"), csv("9\t\"late\nnight \"\"24\t7\"\" cafe\"\t4\n").readLine());
		try {
			// The input ends inside a quoted field, which must raise the unclosed-quote error
			// rather than return a partial field.
			csv("9\t\"late\n").readLine();
			fail();
		} catch (Exception e) {
			assertEquals("invalid csv: unclosed quote", e.getMessage());
		}
	}

	private static ContactsUtils.CsvReader csv(String text) {
		// getBytes() uses the default charset, which is harmless here because every test string is
		// ASCII.
		return new ContactsUtils.CsvReader(new ByteArrayInputStream(text.getBytes())).delimiter('\t');
	}

	private List<String> words(Uri uri, String selection, String[] args) {
		final Cursor cursor = resolver.query(uri, new String[] {"word"}, selection, args, null);
		final List<String> words = new ArrayList<String>();
		while (cursor.moveToNext()) {
			words.add(cursor.getString(0));
		}
		cursor.close();
		return words;
	}

	private static List<String> words(String... words) {
		final List<String> list = new ArrayList<String>();
		for (String word : words) {
			list.add(word);
		}
		return list;
	}
}
