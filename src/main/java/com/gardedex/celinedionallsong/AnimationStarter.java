package com.gardedex.celinedionallsong;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Animation starter that can be instantiated and posted to the UI thread.
 * When its run method is called, it starts animating the referenced view.
 */

final class AnimationStarter implements Runnable
{
    /**
     * Held weakly so a pending post does not keep a detached view alive; if it has been collected,
     * run does nothing.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation)
    {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run()
    {
        final View view = viewRef.get();
        final Animation animation = this.animation;
        if (view == null || animation == null)
        {
            return;
        }

        // Views hidden with GONE are skipped, but INVISIBLE ones still animate.
        if (view.getVisibility() == View.GONE) // do nothing
        {
            return;
        }
        view.startAnimation(animation);
    }
} // class AnimationStarter
