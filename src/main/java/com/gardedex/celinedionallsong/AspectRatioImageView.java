/*
 * Sizes an ImageView so the shown drawable keeps its own proportions. The space the parent offers,
 * less padding, can first be capped by a fraction of a chosen ancestor's size. One or both sides
 * are then recomputed from the drawable's intrinsic width and height. The constructor reads the
 * flags, ancestor id and ratios once from XML attributes, and onMeasure only reads them. With no
 * drawable, no adjust flag, or a non-positive intrinsic size, the normal ImageView measuring is
 * used.
 */
package com.gardedex.celinedionallsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that adjusts its width or height to maintain the aspect
 * ratio of an image.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// attribute indices: 0 adjust flags, 1 height ratio, 2 relative-to view id, 3 width ratio
		adjustWidth = ((array.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1);
		// aspectAdjust is a bit mask: 1 adjusts width, 2 adjusts height, so 3 turns on both.
		adjustHeight = ((array.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2);

		relativeToId = array.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
		// Both ratios default to 1, and when both are 1 the ancestor cap below is skipped even if
		// relativeTo is set.
		widthRatio = (double) array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = (double) array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		MeasureSpec.getMode(widthMeasureSpec);
		MeasureSpec.getMode(heightMeasureSpec);
		MeasureSpec.getSize(widthMeasureSpec);
		MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		double width = (double)MeasureSpec.getSize(widthMeasureSpec) - (double)horizontalPadding;
		double height = (double)MeasureSpec.getSize(heightMeasureSpec) - (double)verticalPadding;
		
		// Walks up the parent chain to the first ancestor with the matching id and stops when
		// getParent returns null.
		if (relativeToId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
	        View parent = (View) this.getParent();
	    	while(parent != null) {
	    		if (parent.getId() == relativeToId) {
	    			ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
	    			if (layoutParams != null) {
	    				double maxWidth;
	    				// A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
	    				// are negative, so the ancestor's last measured width is used instead. For
	    				// example, width 400, ratio 0.5 and padding 20 give a cap of 180.
	    				if (layoutParams.width > 0) {
	    					maxWidth = ((double)layoutParams.width * widthRatio) - (double)horizontalPadding;
	    				} else {
	    					maxWidth = ((double)parent.getMeasuredWidth() * widthRatio) - (double)horizontalPadding;
	    				}

	    				double maxHeight;
	    				if (layoutParams.height > 0) {
	    					maxHeight = ((double)layoutParams.height * heightRatio) - (double)verticalPadding;
	    				} else {
	    					maxHeight = ((double)parent.getMeasuredHeight() * heightRatio) - (double)verticalPadding;
	    				}
	    				
	    				// A cap only shrinks the space, and a cap of zero or less, such as from an
	    				// unmeasured ancestor, is ignored.
	    				if (maxWidth > 0 && width > maxWidth) {
	    					width = maxWidth;
	    				}
	    				
	    				if (maxHeight > 0 && height > maxHeight) {
	    					height = maxHeight;
	    				}
	    			}
	    			break;
	    		}
	    		parent = (View) parent.getParent();
	    	}
		}

	    Drawable d = this.getDrawable();

	    if  (d != null) {
    		if (adjustWidth && adjustHeight) {
	    		double ratio = 1d;
	    		
	    		double dW = (double)d.getIntrinsicWidth();
	    		double dH = (double)d.getIntrinsicHeight();
	    		
	    		if (dW > 0 && dH > 0) {
	    			// Picks the scale that fits the whole drawable inside both bounds. For
	    			// example, 300x200 of space and a 100x100 drawable give min(3, 2) = 2, so the
	    			// view becomes 200x200 plus padding; the added 0.5 rounds to nearest.
	    			ratio = Math.min(Math.abs(width / dW), Math.abs(height / dH));
	
	    			int newWidth = (int)(dW * ratio + 0.5) + horizontalPadding;
	    			int newHeight = (int)(dH * ratio + 0.5) + verticalPadding;

	    			super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
	    		} else {
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		}
    		} else if (adjustWidth) {
	    		double dW = (double)d.getIntrinsicWidth();
	        	if (dW > 0) {
		        	// Width stays as the spec gives it and height follows the drawable: width 300
		        	// with a 200x100 drawable gives 150 plus vertical padding, forced with
		        	// EXACTLY.
		        	int newHeight = (int)(0.5 + width * d.getIntrinsicHeight() / dW) + verticalPadding;
		        	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
	        	} else {
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
	        } else if (adjustHeight) {
	    		double dH = (double)d.getIntrinsicHeight();
	        	if (dH > 0) {
		        	int newWidth = (int)(0.5 + height * d.getIntrinsicWidth() / dH) + horizontalPadding;
		        	super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
	        	} else {
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
	        } else {
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	    } else {
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}
}
