/*
 * Robolectric checks of the app's view helpers and its Glide setup. One test reads Glide's decode
 * format and expects PREFER_ARGB_8888. Two tests measure AspectRatioImageView: one where the
 * height is derived from the width, and one where an unmatched parentView leaves the width alone.
 * The last test checks that MaxTextureSizeLinearLayout writes the static TextureLimits only when
 * it draws on a hardware-accelerated canvas.
 */
package com.pririlio.lagu.malaysia.music;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void glideDecodesArgb8888ThroughTheManifestModule() {
        Glide glide = Glide.get(app);
        // ReflectionHelpers can call the method even when it is not public, so the test does not
        // depend on Glide exposing it.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }

    @Test
    public void aspectRatioImageViewHeightFollowsWidthAndDrawable() {
        // With adjust set to "width", the width comes from the measure spec and the height is
        // derived from it, as the asserts below show.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        // A plain ColorDrawable reports -1 for its intrinsic size, so both sizes are overridden to
        // give a 2:1 ratio.
        ColorDrawable drawable = new ColorDrawable(0xFF3F51B5) {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        };
        view.setImageDrawable(drawable);
        // Worked case: the width is exactly 400, and 400 * 100 / 200 = 200, which fits under the
        // AT_MOST limit of 1000.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWithNoMatchingAncestorAppliesNoLimit() {
        // The view becomes the activity's content, so no ancestor carries @id/recycler and the 0.5
        // widthRatio has nothing to apply to.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // The width stays 400 rather than 200 because no limit was applied.
        assertEquals(400, view.getMeasuredWidth());
    }

    @Test
    public void maxTextureSizeLayoutRecordsOnlyHardwareLimits() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
        // TextureLimits fields are static and shared by every test, so the width is preset to 1 to
        // show that a software draw leaves it unchanged.
        TextureLimits.maxWidth = 1;
        // A canvas backed by a bitmap is not hardware accelerated.
        layout.draw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertEquals(1, TextureLimits.maxWidth);
        Canvas hardware = new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 8192; }
        };
        layout = new MaxTextureSizeLinearLayout(app, null);
        // onDraw is called directly with a canvas that reports hardware acceleration and fixed
        // maximum bitmap sizes.
        layout.onDraw(hardware);
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(8192, TextureLimits.maxHeight);
        // After recording the limits, the layout has turned on willNotDraw.
        assertEquals(true, layout.willNotDraw());
    }
}
