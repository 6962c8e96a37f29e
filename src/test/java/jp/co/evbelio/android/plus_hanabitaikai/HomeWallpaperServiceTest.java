/*
 * Checks that the live wallpaper engine draws onto a fake 48x80 surface after a surface change and
 * again after an offset change, counting posts and sampling both corners. The SurfaceHolder is a
 * dynamic proxy that hands out a canvas over a plain bitmap, so no real surface or window is
 * needed.
 */
package jp.co.evbelio.android.plus_hanabitaikai;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeWallpaperServiceTest {

    @Test
    public void engineDrawsWallpaperOnSurfaceChangeAndOffsetChange() {
        HomeWallpaperService service = Robolectric.setupService(HomeWallpaperService.class);
        // The wallpaper's own top-left pixel is the colour expected at both sampled corners.
        int wallpaper = BitmapFactory.decodeResource(service.getResources(), R.drawable.wallpaper)
                .getPixel(0, 0);
        WallpaperService.Engine engine = service.onCreateEngine();
        final Bitmap bitmap = Bitmap.createBitmap(48, 80, Bitmap.Config.ARGB_8888);
        final AtomicInteger posts = new AtomicInteger();
        // ビットマップに描く面
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("lockCanvas")) {
                            return new Canvas(bitmap);
                        }
                        // Every holder call other than lockCanvas is counted. Besides the lock,
                        // draw() calls only unlockCanvasAndPost, so the counter tracks finished
                        // frames.
                        posts.incrementAndGet();
                        return null;
                    }
                });

        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 48, 80);
        assertEquals(1, posts.get());
        assertEquals(wallpaper, bitmap.getPixel(0, 0));
        assertEquals(wallpaper, bitmap.getPixel(47, 79));

        // Clearing first means the corner checks below pass only if the second draw covered the
        // canvas again.
        bitmap.eraseColor(Color.TRANSPARENT);
        // Offset 1 moves the image to its right edge, and both corners are still expected to match
        // because the scaled image covers the canvas at any offset.
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
        assertEquals(2, posts.get());
        assertEquals(wallpaper, bitmap.getPixel(0, 0));
        assertEquals(wallpaper, bitmap.getPixel(47, 79));
    }
}
