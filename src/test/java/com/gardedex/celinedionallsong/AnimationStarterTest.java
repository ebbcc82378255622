/*
 * Checks that running an AnimationStarter attaches its animation to a visible view and leaves a
 * GONE view with none, on plain views built from the test application.
 */
package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimationStarterTest
{
    @Test
    public void startsTheAnimationOnAVisibleViewAndNotOnAGoneOne()
    {
        final Animation animation = new AlphaAnimation(0f, 1f);
        final View visible = new View(RuntimeEnvironment.getApplication());
        final View gone = new View(RuntimeEnvironment.getApplication());
        // Only visibility differs between the two views, and both share one animation instance, so
        // the assertions isolate the GONE case.
        gone.setVisibility(View.GONE);

        new AnimationStarter(visible, animation).run();
        new AnimationStarter(gone, animation).run();

        assertSame(animation, visible.getAnimation());
        assertNull(gone.getAnimation());
    }
}
