/*
 * Measures AspectRatioImageView under different attribute sets against a 100 by 50 drawable, a 2:1
 * ratio, and checks the measured size. The view helper builds each view with that drawable,
 * measure applies exact specs, and each test compares width and height with values derived from
 * the ratio.
 */
package com.gardedex.celinedionallsong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(final AttributeSet attrs)
    {
        final AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(final AspectRatioImageView view, final int width, final int height)
    {
        // Both specs are EXACTLY, so any measured size that differs from the request comes from
        // the view's own aspect adjustment.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void widthFlagSetsHeightFromWidthAndHeightFlagSetsWidthFromHeight()
    {
        final AspectRatioImageView byWidth = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, "width").build());
        // Width flag: 200 wide at 2:1 gives 100 high, although the spec offered 1000.
        measure(byWidth, 200, 1000);
        assertEquals(200, byWidth.getMeasuredWidth());
        assertEquals(100, byWidth.getMeasuredHeight());

        final AspectRatioImageView byHeight = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, "height").build());
        // Height flag: 100 high at 2:1 gives 200 wide out of the offered 1000.
        measure(byHeight, 1000, 100);
        assertEquals(200, byHeight.getMeasuredWidth());
        assertEquals(100, byHeight.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitTheImageIntoTheRelativeAncestorScaledByTheRatios()
    {
        final AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width|height")
                .addAttribute(R.attr.relativeTo, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        final FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // The ancestor is 300 by 300 and sits one level above the direct parent, found through
        // relativeTo by its id.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
        final FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        parent.addView(view);

        measure(view, 1000, 1000);

        // Traced: a width ratio of 0.5 of the 300-pixel ancestor gives 150, and the 2:1 ratio then
        // gives 75, overriding the 1000 by 1000 specs.
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());
    }
}
