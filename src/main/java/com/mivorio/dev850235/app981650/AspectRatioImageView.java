package com.mivorio.dev850235.app981650;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio and can be capped at a fraction of a
 * chosen ancestor's size.
 */
public class AspectRatioImageView
extends ImageView
{
	private final boolean fitHeight;
	private final boolean fitWidth;
	private final int parentId;
	private final double heightRatio;
	private final double widthRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	 public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        
	        final TypedArray typedArray = context.obtainStyledAttributes(
	            attrs, R.styleable.AspectRatioImageView, defStyle, 0);

	        // fit mode flags: 1 = fit width, 2 = fit height
	        fitWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
	        // The fit mode is a bit mask, so a value of 3 sets both fitWidth and fitHeight.
	        fitHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;

	        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
	        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
	        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

	        typedArray.recycle();
	    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		// The ancestor cap is looked up only when a parent id is set and at least one ratio
		// differs from 1.0.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			for (ViewParent p = getParent(); p != null; p = p.getParent()) {
				View parent = (View) p;
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// A fixed layout size wins over the measured size, which can still be 0 on
						// an early pass. Example: ancestor 400 px wide, widthRatio 0.5, paddingX
						// 20 gives a cap of 180.
						double parentWidth = ((params.width > 0) ? params.width : parent.getMeasuredWidth()) * widthRatio - paddingX;
						double parentHeight = ((params.height > 0) ? params.height : parent.getMeasuredHeight()) * heightRatio - paddingY;
						// The cap only ever shrinks the bound, and a non-positive cap is ignored.
						if (parentWidth > 0 && maxWidth > parentWidth) {
							maxWidth = parentWidth;
						}
						if (parentHeight > 0 && maxHeight > parentHeight) {
							maxHeight = parentHeight;
						}
					}
					break;
				}
			}
		}
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitWidth && fitHeight) {
				// Fit both
				double width = drawable.getIntrinsicWidth();
				double height = drawable.getIntrinsicHeight();
				if (width > 0 && height > 0) {
					// Taking the smaller scale keeps the image inside both bounds. Example: a
					// 200x100 drawable in 300x300 gives scale min(1.5, 3) = 1.5, so 300x150 plus
					// padding. Adding 0.5 rounds to the nearest pixel. A height bound of 0 or less, as
					// a scrolling parent's unspecified height gives, is ignored like the cap.
					double scale = maxHeight > 0 ? Math.min(Math.abs(maxWidth / width), Math.abs(maxHeight / height)) : Math.abs(maxWidth / width);
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width * scale + 0.5) + paddingX, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int) (height * scale + 0.5) + paddingY, MeasureSpec.EXACTLY));
				} else {
					// Unknown size, leave it to super behavior to decide
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) {
				double width = drawable.getIntrinsicWidth();
				if (width > 0) {
					// Height follows width. Example: a 200x100 drawable with maxWidth 300 gives a
					// height of 150 plus paddingY. The width spec is passed through unchanged.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / width) + paddingY, MeasureSpec.EXACTLY));
				} else {
					// Unknown size, leave it to super behavior to decide
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				double height = drawable.getIntrinsicHeight();
				if (height > 0) {
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / height) + paddingX, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					// Unknown size, leave it to super behavior to decide
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Not fitting anything, leave it up to the ImageView default behavior to decide
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// Image not yet set, defer to super behavior
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
