// Stand-in of the Teads ad SDK's TeadsVideoView (an ad service is not rebuilt here).
package tv.teads.sdk.publisher;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/** The view an in-view ad plays in: a dark grey box, hidden while collapsed. Nothing is animated. */
public class TeadsVideoView extends FrameLayout {
    /** The video's height over its width. */
    private static final float RATIO = 9f / 16f;

    public TeadsVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public float getRatio() {
        return RATIO;
    }

    public void setCollapsed() {
        setVisibility(GONE);
    }

    public void expand(Animation.AnimationListener listener) {
        setVisibility(VISIBLE);
        listener.onAnimationStart(null);
        listener.onAnimationEnd(null);
    }

    public void collapse(Animation.AnimationListener listener) {
        setVisibility(GONE);
        listener.onAnimationStart(null);
        listener.onAnimationEnd(null);
    }

    /** Sets the height to the width times the ratio. */
    public void updateSize(View parent) {
        getLayoutParams().height = (int) (getLayoutParams().width * RATIO);
        requestLayout();
    }
}
