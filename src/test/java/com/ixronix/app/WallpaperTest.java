/*
 * Drives the page's setWallpaper bridge call end to end against a local HTTP server. Before each
 * test, a 4x3 PNG and an HTML page are put on a free loopback port and MainActivity is started.
 * choose() makes the call, clicks a target button in the choice dialog, then polls until a toast
 * appears. The tests check which wallpaper slots the shadow received and the toast text after a
 * cancel, a non-image response and a missing file. NATIVE graphics mode makes Bitmap encode and
 * decode produce real image data.
 */
package com.ixronix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

    /**
     * Positions of the buttons in the dialog's button row, from first to last.
     */
    private static final int HOME = 0, LOCK = 1, BOTH = 2, CANCEL = 3;

    private HttpServer server;
    private String base;
    private Activity activity;

    @Before
    public void startServerAndApp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port; base is built from the real port once the
        // server is bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/wall.png", png.toByteArray());
        serve("/page.html", "<html>no image</html>".getBytes("UTF-8"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // The body length is sent as Content-Length; paths with no context, such as
            // /missing.png, get the server's 404.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void stopServer() {
        // Stops without waiting; each test binds a new server in the @Before method.
        server.stop(0);
    }

    /** Asks for the wallpaper as the page does, clicks one of the dialog's buttons and waits for the toast. */
    private String choose(String path, int button) throws Exception {
        MainActivityTest.js(activity, "setWallpaper", base + path);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The buttons are the second child of the dialog's custom view.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) shadowOf(choice).getView()).getChildAt(1);
        buttons.getChildAt(button).performClick();
        assertFalse(choice.isShowing());
        // Cancel closes the choice with no loading dialog and no fetch, so the choice stays the
        // latest dialog.
        if (button == CANCEL) {
            assertSame(choice, ShadowDialog.getLatestDialog());
            return null;
        }
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The image is fetched off the main thread, so the loop sleeps in real time and idles the
        // main looper to run whatever the fetch posts back. It gives up after 10 s, and the
        // assertions below then fail.
        for (long end = System.currentTimeMillis() + 10000; ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loading dialog must already be closed by the time the toast shows.
        assertFalse(loading.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    private ShadowWallpaperManager wallpapers() {
        return shadowOf(WallpaperManager.getInstance(activity));
    }

    @Test
    public void setWallpaperOnHomeLockOrBoth() throws Exception {
        assertEquals("✓ تصویر زمینه صفحه اصلی تغییر کرد!", choose("/wall.png", HOME));
        assertNotNull(wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNull(wallpapers().getBitmap(WallpaperManager.FLAG_LOCK));
        // Both resets are needed between rounds: with an old toast still counted, choose() would
        // stop polling at once, and old wallpaper would break the null checks.
        ShadowToast.reset();
        ShadowWallpaperManager.reset();

        assertEquals("✓ تصویر زمینه صفحه قفل تغییر کرد!", choose("/wall.png", LOCK));
        assertNull(wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNotNull(wallpapers().getBitmap(WallpaperManager.FLAG_LOCK));
        ShadowToast.reset();
        ShadowWallpaperManager.reset();

        assertEquals("✓ تصویر زمینه صفحه اصلی و قفل تغییر کرد!", choose("/wall.png", BOTH));
        assertNotNull(wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNotNull(wallpapers().getBitmap(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void cancelInvalidImageAndFailedFetch() throws Exception {
        // Cancel sets nothing and shows no toast.
        assertNull(choose("/wall.png", CANCEL));
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM));

        // A 200 response that is not an image gives the invalid-image message instead of the
        // generic error.
        assertEquals("✗ خطا: تصویر معتبر نیست!", choose("/page.html", HOME));
        ShadowToast.reset();

        // A 404 gives the generic error prefix, and no wallpaper is set.
        assertTrue(choose("/missing.png", HOME).startsWith("✗ خطا: "));
        assertNull(wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM));
    }
}
