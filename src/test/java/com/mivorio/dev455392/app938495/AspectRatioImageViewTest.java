/*
 * Checks AspectRatioImageView's measured size under Robolectric for each aspectMode, with and
 * without a cap taken from an ancestor found by parentId. Each view's intrinsic size comes from a
 * sized GradientDrawable. measure() forces both dimensions with EXACTLY specs and then compares
 * the measured width and height.
 */
package com.mivorio.dev455392.app938495;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String mode, String parentId, int w, int h) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode);
        // Only views given a parentId get widthRatio 0.5, so the views in the first test have no
        // cap at all.
        if (parentId != null) {
            attrs.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.parentId, parentId);
        }
        AspectRatioImageView v = new AspectRatioImageView(activity, attrs.build());
        GradientDrawable d = new GradientDrawable();
        d.setSize(w, h);
        v.setImageDrawable(d);
        return v;
    }

    private static void measure(AspectRatioImageView v, int w, int h, int wantW, int wantH) {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        assertEquals(wantW, v.getMeasuredWidth());
        assertEquals(wantH, v.getMeasuredHeight());
    }

    @Test
    public void measuresByWidthByHeightAndByBoth() {
        // 360 px of width and a 1200x800 drawable give 240 px; by height is the mirror
        measure(view("width", null, 1200, 800), 360, 999, 360, 240);
        measure(view("height", null, 1200, 800), 999, 240, 360, 240);
        // a 200x100 drawable in 400x300 of space gives 400x200
        measure(view("width|height", null, 200, 100), 400, 300, 400, 200);
    }

    @Test
    public void capsToAncestorAndIgnoresAMissingOne() {
        // a 1000 px wide ancestor, ratio 0.5 and 20 px padding give a cap of 480
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.widget_frame);
        AspectRatioImageView capped = view("width|height", "@android:id/widget_frame", 1200, 800);
        capped.setPadding(10, 10, 10, 10);
        ancestor.addView(capped);
        // no ancestor has this id: the walk ends at the window's root and the limits stay
        AspectRatioImageView free = view("width|height", "@android:id/empty", 1200, 800);
        ancestor.addView(free);
        // Attaching the ancestor under a 1000x800 content view gives it the width the cap is
        // worked out from.
        activity.setContentView(ancestor, new ViewGroup.LayoutParams(1000, 800));

        // The cap limits the drawn part, and the padding is added back: 480 + 20 = 500 wide, and
        // 480 × 800 / 1200 = 320, plus 20, gives 340 high.
        measure(capped, 1000, 1000, 500, 340);
        // Without a cap, 600 px of width and the 1200x800 drawable give 600x400.
        measure(free, 600, 600, 600, 400);
    }
}
