/*
 * Stand-in (test-side only) for the device's wallpaper service: Robolectric's WallpaperManager
 * keeps the picture set with setBitmap, but its getDrawable() goes to a wallpaper service the host
 * does not have and returns null. This answers getDrawable() with the picture that was set, or,
 * when none was, with a plain default one, as a device shows its default wallpaper.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package me.dialer.DialerOne.host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

@Implements(WallpaperManager.class)
public class WallpaperStandIn extends ShadowWallpaperManager {

	/** The colour of the default wallpaper. */
	public static final int DEFAULT_COLOR = 0xFF336699;

	@Implementation
	protected Drawable getDrawable() {
		Bitmap picture = getBitmap(WallpaperManager.FLAG_SYSTEM);
		if (picture == null) {
			// With no wallpaper set, a device gives its built-in default wallpaper, but this stub
			// gives a fixed 48 by 80 bitmap filled with DEFAULT_COLOR.
			picture = Bitmap.createBitmap(48, 80, Bitmap.Config.ARGB_8888);
			picture.eraseColor(DEFAULT_COLOR);
		}
		return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), picture);
	}
}
