/*
 * Draws BlockView into 200-pixel-wide ARGB bitmaps of a chosen height. draw() lays the view out as
 * a parent would, with exact specs at the origin, then paints it onto a Canvas over the bitmap.
 * NATIVE graphics mode makes the bitmap hold real pixels, so getPixel reads what was drawn. One
 * test redraws the same view taller and checks that the old white area is gone; the other sets a
 * colour image before onFinishInflate and only needs drawing not to throw.
 */
package com.zalvafen.ahgbjyv2.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** No layout uses the view today: it is built and laid out as a parent would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlockViewTest {

    static Bitmap draw(BlockView view, int height) {
        // EXACTLY specs force the view to 200 × height whatever size it would choose.
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, height);
        Bitmap picture = Bitmap.createBitmap(200, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    @Test
    public void aResizedViewDrawsOnlyItsNewArc() {
        BlockView view = new BlockView(RuntimeEnvironment.getApplication());
        // At 200 px high, the point (5, 150) lies in the white area.
        assertEquals(Color.WHITE, draw(view, 200).getPixel(5, 150));
        Bitmap taller = draw(view, 400);
        // at 400 px high the white area under the arc starts below y 200
        assertEquals(Color.TRANSPARENT, taller.getPixel(5, 150));
        // The point (5, 390), near the new bottom, is white, so the arc follows the new height.
        assertEquals(Color.WHITE, taller.getPixel(5, 390));
    }

    @Test
    public void aColourAsTheLayoutsImageInflates() {
        BlockView view = new BlockView(RuntimeEnvironment.getApplication());
        // as android:src="#ff0000" in a layout sets it, before inflation finishes
        view.setImageDrawable(new ColorDrawable(Color.RED));
        // Called directly because the view is built in code, not inflated.
        view.onFinishInflate();
        // No assertion: drawing without an exception is the check.
        draw(view, 200);
    }
}
