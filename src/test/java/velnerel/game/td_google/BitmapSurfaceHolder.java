/*
 * Stands in for a real surface so the game's render thread can draw under Robolectric.
 * ShadowBitmapSurfaceView calls surfaceReady and surfaceGone, which fire the registered callbacks.
 * The render thread pairs lockCanvas with unlockCanvasAndPost and holds one lock in between. Test
 * code reads latestFrame and framesPosted from another thread through volatile fields.
 */
package velnerel.game.td_google;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A SurfaceHolder whose surface is a Bitmap: lockCanvas() hands out a Canvas on the back buffer,
 * unlockCanvasAndPost() publishes a copy as the latest frame (what a screenshot shows).
 */
public class BitmapSurfaceHolder implements SurfaceHolder {
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final ReentrantLock lock = new ReentrantLock();
    private volatile boolean created;
    private volatile int width, height;
    private Bitmap back;
    private volatile Bitmap front;
    /**
     * Two posted bitmaps used in turn, chosen by the parity of framesPosted.
     */
    private final Bitmap[] fronts = new Bitmap[2];
    private int[] pixels;
    private volatile int framesPosted;

    // --- driven by ShadowBitmapSurfaceView ---
    void surfaceReady(int w, int h) {
        // surfaceCreated fires only on the first call, and surfaceChanged on the first call and on
        // any later size change; repeating the same size fires nothing.
        boolean first = !created;
        boolean sizeChanged = w != width || h != height;
        width = w;
        height = h;
        created = true;
        if (first) for (Callback c : callbacks) c.surfaceCreated(this);
        if (first || sizeChanged) for (Callback c : callbacks) c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
    }

    void surfaceGone() {
        // Does nothing while no surface is up, so the callbacks never see a destroy without a
        // create.
        if (!created) return;
        for (Callback c : callbacks) c.surfaceDestroyed(this);
        created = false;
    }

    public Bitmap latestFrame() { return front; }
    public int framesPosted() { return framesPosted; }
    public boolean isCreated() { return created; }

    // --- SurfaceHolder ---
    @Override public void addCallback(Callback callback) { if (!callbacks.contains(callback)) callbacks.add(callback); }
    @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) {}
    @Override public void setFixedSize(int width, int height) {}
    @Override public void setSizeFromLayout() {}
    @Override public void setFormat(int format) {}
    @Override public void setKeepScreenOn(boolean screenOn) {}
    @Override public Canvas lockCanvas() { return lockCanvas(null); }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // Returns null without taking the lock when there is no surface or a zero size, so
        // unlockCanvasAndPost must only follow a non-null canvas.
        if (!created || width <= 0 || height <= 0) return null;
        // The ReentrantLock stays held until unlockCanvasAndPost, which must run on the same
        // thread; it keeps a post from overlapping the next draw.
        lock.lock();
        // back is reused across frames and replaced only after the size changes.
        if (back == null || back.getWidth() != width || back.getHeight() != height) {
            back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(back);
        if (dirty != null) canvas.clipRect(dirty);
        return canvas;
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        try {
            // the latest frame alternates between two bitmaps: a copy a frame would pile up
            // native memory faster than the collector frees it
            Bitmap next = fronts[framesPosted & 1];
            // A slot is rebuilt when it is empty or the wrong size, and pixels is resized with it;
            // both slots start empty, so the first two posts each allocate.
            if (next == null || next.getWidth() != width || next.getHeight() != height) {
                next = fronts[framesPosted & 1] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                pixels = new int[width * height];
            }
            back.getPixels(pixels, 0, width, 0, 0, width, height);
            next.setPixels(pixels, 0, width, 0, 0, width, height);
            // A Bitmap returned by latestFrame is written over two posts later, when its slot
            // comes round again.
            front = next;
            framesPosted++;
        } finally {
            lock.unlock();
        }
    }

    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
    @Override public Surface getSurface() { return null; }
}
