/*
 * Live wallpaper whose engine draws the wallpaper drawable scaled to cover the whole surface,
 * shifted sideways with the launcher's scroll offset. Surface changes, becoming visible and offset
 * changes each call draw(), which does nothing until onSurfaceChanged has stored the holder.
 */
package jp.co.evbelio.android.plus_theme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * テーマのライブ壁紙
 * 壁紙画像 (drawable の wallpaper) を画面いっぱいに描き、ホーム画面のスクロールに合わせて動かす。
 */
public class HomeWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    private class WallpaperEngine extends Engine {

        /**
         * Decoded on the first draw and reused for every later frame.
         */
        private Bitmap mBitmap;

        private SurfaceHolder mHolder;

        /** 横方向のスクロール位置 (0: 左端, 1: 右端) */
        private float mOffsetX;

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mHolder = holder;
            draw();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                draw();
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            mOffsetX = xOffset;
            draw();
        }

        private void draw() {
            if (mHolder == null) {
                return;
            }
            // The canvas is null while the surface is not ready, and returning also skips
            // unlockCanvasAndPost, which must pair with a successful lock.
            Canvas canvas = mHolder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                if (mBitmap == null) {
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wallpaper);
                }
                // 高さに合わせて拡大し、画面より狭ければ幅に合わせる
                float scale = Math.max((float) canvas.getHeight() / mBitmap.getHeight(),
                        (float) canvas.getWidth() / mBitmap.getWidth());
                // The scale makes the scaled width at least the canvas width, so the shift is zero
                // or negative. For example, a 100x100 bitmap on a 48x80 canvas gets scale max(0.8,
                // 0.48) = 0.8 and a width of 80. Offset 0 then draws at x 0, and offset 1 draws at
                // x -32, lining the bitmap's right edge up with the canvas.
                canvas.translate((canvas.getWidth() - mBitmap.getWidth() * scale) * mOffsetX, 0);
                canvas.scale(scale, scale);
                canvas.drawBitmap(mBitmap, 0, 0, null);
            } finally {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
