/*
 * Measures AspectRatioImageView, built from the fit, widthRatio and parentId attributes around a
 * 200 by 100 bitmap. Also checks that DetachingRecyclerView drops its adapter when it is removed
 * from the window. Every test works in a fresh plain Activity that has been set up.
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * setup runs the activity through to visible, so views added to its content are attached to a
     * window. JUnit makes a new activity for each test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView imageView(String fit, String widthRatio, boolean capped) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit)
                .addAttribute(R.attr.widthRatio, widthRatio);
        if (capped) {
            // Names the ancestor whose size caps the width. The cap test gives a holder this id.
            attrs.addAttribute(R.attr.parentId, "@android:id/list");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        // 200x100 drawable: height is half the width.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int spec(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void fitWidthGivesTheDrawablesHeightForTheWidth() {
        AspectRatioImageView view = imageView("width", "1.0", false);
        // The exact height of 1000 is ignored: 300 wide times 100 / 200 gives 150.
        view.measure(spec(300), spec(1000));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fitBothKeepsTheImageInsideBothBounds() {
        AspectRatioImageView view = imageView("width|height", "1.0", false);
        // A width of 300 gives a height of 150, which is inside the 300 bound, so the width
        // decides.
        view.measure(spec(300), spec(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        // A scrolling parent leaves the height unspecified: the width alone bounds the image.
        view.measure(spec(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void ancestorCapScalesByItsRatio() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        FrameLayout holder = new FrameLayout(activity);
        holder.setId(android.R.id.list);
        // The holder gets android.R.id.list, the id that parentId names, with 400 by 400 layout
        // params.
        content.addView(holder, new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = imageView("width", "0.5", true);
        holder.addView(view);
        view.measure(spec(300), spec(1000));
        // The cap is 400 * 0.5 = 200 wide, so the height is 100.
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Adding the recycler to content attaches it, and removing it detaches it, which is what
        // clears the adapter.
        content.addView(recycler);
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        assertNotNull(recycler.getAdapter());
        content.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
