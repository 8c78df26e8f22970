// Stand-in: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class, which SDK 35
// lacks. This empty class only lets the host load that shadow on SDK 35; the app never uses it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
