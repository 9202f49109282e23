/*
 * Gives each SurfaceView under Robolectric a single BitmapSurfaceHolder for its whole life,
 * returned from getHolder, and drives that holder's surface lifecycle from the view's attach and
 * detach. Attaching registers a global-layout listener that reports the view's size to the holder
 * once both sides are positive. Detaching first tells the holder the surface is gone and then
 * drops that listener.
 */
package velnerel.game.td_google;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Replaces Robolectric's ShadowSurfaceView (whose holder returns null from lockCanvas and never
 * calls surfaceCreated) with one backed by a Bitmap. Enable with @Config(shadows = ShadowBitmapSurfaceView.class).
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
    private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        // like the real SurfaceView: the surface appears (created + changed) once the view has a size
        layoutListener = () -> {
            // Layout passes with a zero width or height report nothing. The listener stays
            // registered until detach, so every later pass that has a size calls surfaceReady
            // again.
            if (realView.getWidth() > 0 && realView.getHeight() > 0) {
                holder.surfaceReady(realView.getWidth(), realView.getHeight());
            }
        };
        realView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        holder.surfaceGone();
        if (layoutListener != null) {
            realView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    public BitmapSurfaceHolder getBitmapHolder() {
        return holder;
    }
}
