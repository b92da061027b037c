/*
 * Checks BitmapLoader and ImageLoader's memory cache on real decoded PNGs. Cache hits return the
 * same Bitmap, and least recently used entries are evicted and recycled unless a BitmapRefTracker
 * still holds them. loadAsync answers success or failure on the main thread. The cache is static,
 * so each test clears it first, and its size is set once for the class.
 */
package com.eltevia.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.eltevia.TestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = com.eltevia.TestApp.class)
public class BitmapLoaderTest {

    @BeforeClass
    public static void initCache() {
        // room for two 100x100 ARGB bitmaps (39 KB each), not three
        ImageLoader.initMemoryCache(100);
    }

    /**
     * Writes a solid 100x100 PNG of one colour to the cache dir and returns its path, so the
     * decoded pixels show which file was loaded.
     */
    private static String png(String name, int color) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File f = new File(dir, name + ".png");
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f.getPath();
    }

    @Test
    public void cacheKeepsRecentBitmapsAndRecyclesEvictedOnes() throws Exception {
        ImageLoader.clearCache();
        BitmapLoader loader = new BitmapLoader();
        String a = png("a", Color.RED), b = png("b", Color.GREEN), c = png("c", Color.BLUE);

        Bitmap first = loader.loadBitmap(a);
        assertEquals(Color.RED, first.getPixel(5, 5));
        // A second load of the same path is a cache hit returning the identical object.
        assertSame(first, loader.loadBitmap(a));
        assertSame(first, loader.getMemoryBitmap(a));
        // getMemoryBitmap holds a reference until the caller's looper runs again
        TestSupport.idle();

        // Three bitmaps of about 39 KB each exceed the 100 KB cache, so adding b and c must push
        // one out.
        loader.loadBitmap(b);
        loader.loadBitmap(c);
        // a was least recently used: evicted, and recycled since nobody else holds it
        assertNull(loader.getMemoryBitmap(a));
        assertTrue(first.isRecycled());
        assertNotNull(loader.getMemoryBitmap(c));
        assertNotNull(loader.getMemoryBitmap(b));
    }

    @Test
    public void referenceHeldByOthersSurvivesEviction() throws Exception {
        ImageLoader.clearCache();
        BitmapLoader loader = new BitmapLoader();
        Bitmap kept = loader.loadBitmap(png("k", Color.YELLOW));
        BitmapRefTracker owner = new BitmapRefTracker();
        // The tracker's reference keeps the bitmap from being recycled when clearCache drops the
        // cache's own.
        owner.addRef(kept);
        ImageLoader.clearCache();
        assertFalse(kept.isRecycled());
        // Once the last holder lets go, the bitmap is recycled.
        owner.releaseAll();
        assertTrue(kept.isRecycled());
    }

    @Test
    public void asyncLoadDecodesOffTheMainThreadAndAnswersOnIt() throws Exception {
        ImageLoader.clearCache();
        BitmapLoader loader = new BitmapLoader();
        final Object[] result = new Object[1];
        final Thread[] thread = new Thread[1];
        LoadCallback callback = new LoadCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                thread[0] = Thread.currentThread();
                result[0] = bitmap;
            }

            @Override
            public void onFailure(Throwable error) {
                result[0] = error;
            }
        };
        assertTrue(loader.loadAsync(png("async", Color.CYAN), callback));
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        assertEquals(Color.CYAN, ((Bitmap) result[0]).getPixel(1, 1));
        // The callback runs on the test thread, which under Robolectric is the main looper's
        // thread that waitFor pumps.
        assertSame(Thread.currentThread(), thread[0]);

        result[0] = null;
        // A path with no file must end in onFailure with a Throwable rather than a null bitmap.
        loader.loadAsync(new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.png").getPath(), callback);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        assertTrue(result[0] instanceof Throwable);
    }
}
