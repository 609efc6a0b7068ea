package com.mivorio.dev27966.app207444;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** AspectRatioImageView measured inside an activity's window. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void measuresWithoutItsReferenceAmongItsParents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(100, view.getMeasuredWidth());
    }
}
