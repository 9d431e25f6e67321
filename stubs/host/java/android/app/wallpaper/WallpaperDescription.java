/*
 * Stand-in (test-side only) for a framework class that android-all for API 35 does not have:
 * Robolectric 4.18.1's WallpaperManager shadow declares fields and methods of this API 36 type, so
 * without it the shadow, and with it WallpaperManager, cannot even be loaded under SDK 35. Nothing
 * creates one on API 35; the shadow only needs the type to resolve.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
