/*
 * Sizes an ImageView so that it keeps its drawable's aspect ratio. The constructor reads a mode
 * bit field, an optional ancestor id and two ratios from XML attributes into final fields.
 * onMeasure uses them to work out the space left for the image after padding, then shrinks that
 * space to a fraction of the named ancestor's size when that ancestor is found. It then scales the
 * drawable's intrinsic size to fit and hands EXACTLY specs to ImageView's own measuring. With no
 * drawable, no usable intrinsic size or no mode bit set, the incoming specs pass through
 * unchanged.
 */
package com.mivorio.dev455392.app938495;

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
    private final boolean measureByWidth;
    private final boolean measureByHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The array must be recycled once read.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // flag bit 1: size from the width, flag bit 2: size from the height
        measureByWidth = (arr.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        // A mode of 3 sets both flags, and onMeasure then fits the drawable inside both the width
        // and the height limits.
        measureByHeight = (arr.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;

        // An ancestor id of View.NO_ID means no ancestor. Both ratios default to 1, and when both are 1
        // the ancestor lookup is skipped.
        parentId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        int widthExtras = getPaddingLeft() + getPaddingRight();
        int heightExtras = getPaddingTop() + getPaddingBottom();

        // Content space is the spec size minus padding; the ancestor lookup below may only shrink
        // these values, never grow them.
        double maxWidthCalcd = MeasureSpec.getSize(widthMeasureSpec) - widthExtras;
        double maxHeightCalcd = MeasureSpec.getSize(heightMeasureSpec) - heightExtras;

        // limit the size to a fraction of the referenced ancestor's size
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))
        {
            ViewParent viewParent = getParent();
            // Walks up the parent chain until it reaches a parent that is not a View or finds the
            // view with parentId; only the first match is used, then the loop breaks.
            while (viewParent instanceof View)
            {
                View parentView = (View)viewParent;
                if (parentView.getId() == parentId)
                {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null)
                    {
                        // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's last measured width is used instead.
                        // Example: lp.width 400, widthRatio 0.5, horizontal padding 20 gives a cap
                        // of 180.
                        double maxWidthParentView = lp.width > 0 ? lp.width : parentView.getMeasuredWidth();
                        double maxWidthParentViewCalcd = (maxWidthParentView * widthRatio) - widthExtras;

                        double maxHeightParentViewCalcd;
                        if (lp.height > 0)
                            maxHeightParentViewCalcd = (lp.height * heightRatio) - heightExtras;
                        else
                            maxHeightParentViewCalcd = (parentView.getMeasuredHeight() * heightRatio) - heightExtras;

                        // A cap of zero or less is ignored, so an ancestor not yet measured
                        // (measured size 0) does not shrink this view to nothing.
                        if (maxWidthParentViewCalcd > 0 && maxWidthCalcd > maxWidthParentViewCalcd)
                            maxWidthCalcd = maxWidthParentViewCalcd;
                        if (maxHeightParentViewCalcd > 0 && maxHeightCalcd > maxHeightParentViewCalcd)
                            maxHeightCalcd = maxHeightParentViewCalcd;
                    }

                    break;
                }
                viewParent = parentView.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null)
        {
            if (measureByWidth && measureByHeight)
            {
                double dwidth = drawable.getIntrinsicWidth();
                double dheight = drawable.getIntrinsicHeight();

                if (dwidth > 0 && dheight > 0)
                {
                    // Picks the smaller scale so the image fits both limits. Example: content
                    // 300x500, drawable 100x50 gives widthScale 3 and heightScale 10, so factor 3
                    // and a size of 300x150 plus padding.
                    double widthScale = Math.abs(maxWidthCalcd / dwidth);
                    double heightScale = Math.abs(maxHeightCalcd / dheight);
                    double factor = Math.min(widthScale, heightScale);

                    int width = (int)(dwidth * factor + 0.5) + widthExtras;
                    int height = (int)(dheight * factor + 0.5) + heightExtras;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (measureByWidth)
            {
                double dwidth = drawable.getIntrinsicWidth();
                if (dwidth > 0)
                {
                    double dheight = drawable.getIntrinsicHeight();

                    // Keeps the incoming width spec and derives the height from it, rounding by
                    // adding 0.5. Example: content width 300, drawable 200x100 gives height 150
                    // plus vertical padding.
                    int height = (int)((maxWidthCalcd * dheight / dwidth) + 0.5);
                    height += heightExtras;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (measureByHeight)
            {
                double dheight = drawable.getIntrinsicHeight();
                if (dheight > 0)
                {
                    double dwidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case: for content height 300 and drawable 100x200, width
                    // becomes 150 plus horizontal padding.
                    int width = (int)((maxHeightCalcd * dwidth / dheight) + 0.5);
                    width += widthExtras;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
