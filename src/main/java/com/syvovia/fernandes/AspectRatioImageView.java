/*
 * Sizes an ImageView so its drawable keeps its own proportions. The constructor reads the flags,
 * the optional reference view id and the two ratios once from XML attributes. onMeasure starts
 * from the measure-spec sizes minus padding and may shrink them to a scaled ancestor's size. It
 * then turns them into exact specs according to the flags, or falls back to normal ImageView
 * measuring.
 */
package com.syvovia.fernandes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * When this is set without keepAspectHeight, the width spec is used as given and the height is
	 * derived from the drawable's height-to-width ratio; the opposite holds for keepAspectHeight
	 * alone.
	 */
	private final boolean keepAspectWidth;
	private final boolean keepAspectHeight;
	/**
	 * Id of an ancestor whose size, scaled by widthRatio and heightRatio, caps the space available
	 * to the image; View.NO_ID turns the cap off.
	 */
	private final int referenceViewId;
	/**
	 * Both ratios default to 1.0, and the ancestor cap only applies when at least one of them
	 * differs from 1.0.
	 */
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// The TypedArray must be recycled after the reads below, which is why the values are
		// copied into final fields first.
		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFlags is a bit field: bit 1 keeps width, bit 2 keeps height, and 3 sets both.
		keepAspectWidth = (1 == (1 & a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0)));
		keepAspectHeight = (2 == (2 & a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0)));
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectReferenceView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Example: reference width 400, widthRatio 0.5 and horizontal padding 20 give a cap of 400
		// * 0.5 - 20 = 180, used only if it is smaller than the spec width minus padding.
		if ((referenceViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			// Walk up the ancestors until the reference view is found and limit the size to its scaled size
			ViewParent currParent = getParent();
			while (null != currParent)
			{
				// A parent that is not a View ends the walk, and so does reaching the reference
				// view itself.
				View reference = (currParent instanceof View ? ((View) currParent) : null);
				currParent = null;
				if (null != reference)
				{
					if (reference.getId() == referenceViewId)
					{
						ViewGroup.LayoutParams params = reference.getLayoutParams();
						if (null != params)
						{
							// A positive layout width is a fixed pixel size; MATCH_PARENT and
							// WRAP_CONTENT are negative, so the measured width is used instead,
							// which gives no cap while it is still 0.
							final int refWidth = (params.width > 0 ? params.width : reference.getMeasuredWidth());
							double width = refWidth * widthRatio - paddingWidth;

							final int refHeight = (params.height > 0 ? params.height : reference.getMeasuredHeight());
							double height = refHeight * heightRatio - paddingHeight;

							// The cap can only shrink the available size, never grow it beyond
							// what the spec allows.
							if (width > 0)
							{
								if (maxWidth > width)
									maxWidth = width;
							}

							if (height > 0)
							{
								if (maxHeight > height)
									maxHeight = height;
							}
						}
						break;
					}
					else
					{
						currParent = reference.getParent();
						continue;
					}
				}
				break;
			}
		}

		final Drawable drawable = getDrawable();
		if (null != drawable)
		{
			if (keepAspectWidth && keepAspectHeight)
			{
				double width = drawable.getIntrinsicWidth();
				double height = drawable.getIntrinsicHeight();
				if ((width > 0.f) && (height > 0.f))
				{
					// Taking the smaller factor makes the image fit both limits. For example, a
					// 200x100 drawable in 300x300 gives min(1.5, 3) = 1.5, so the result is
					// 300x150 plus padding. Math.abs keeps the factor positive when padding
					// exceeds the spec size.
					double scale = Math.min(Math.abs((maxWidth) / width), Math.abs((maxHeight) / height));
					width *= scale;
					height *= scale;
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (keepAspectWidth)
			{
				final double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0.f)
				{
					// Height follows from width: an available width of 300 with a 200x100 drawable
					// gives 300 * 100 / 200 = 150.
					maxWidth *= drawable.getIntrinsicHeight();
					maxWidth /= drawableWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (maxWidth + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (keepAspectHeight)
			{
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0.f)
				{
					// Width follows from height: an available height of 300 with a 200x100
					// drawable gives 300 * 200 / 100 = 600.
					maxHeight *= drawable.getIntrinsicWidth();
					maxHeight /= drawableHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (maxHeight + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
		}

		// Reached when there is no drawable, no flag is set, or a needed intrinsic dimension is
		// not positive.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
