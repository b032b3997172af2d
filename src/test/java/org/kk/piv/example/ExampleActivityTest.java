/*
 * Builds ExampleActivity under Robolectric and checks that the layout's attributes reach the
 * inflated ProImageView: gesture flags, watermark, the source image, the fitted scale and the
 * pixels it draws.
 */
package org.kk.piv.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kk.piv.lib.ProImageView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void layoutAttributesReachTheShownView() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Runs the main-looper tasks queued during setup, so the fit and drawing state checked
        // below are in place.
        ShadowLooper.idleMainLooper();
        ProImageView view = activity.findViewById(R.id.pro_image_view);

        assertTrue(view.isEnableScale() && view.isEnableTranslate() && view.isShownWatermark());
        assertEquals("PIV", view.getWatermarkText());
        assertNotNull("android:src is the shown image", view.getViewBitmap());
        // the 100px image is fitted into the 200px view, so the drawable's pixels count twice
        assertEquals(2f, view.getScale(), 0.001f);
        // Draws the view into a bitmap of its 200px size: (1,1) lies inside a rounded corner,
        // (100,3) inside the border band along the top edge, and (100,60) on the image.
        Bitmap shown = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        assertEquals("rounded corner", 0, Color.alpha(shown.getPixel(1, 1)));
        assertEquals("border", 0xFF00FF00, shown.getPixel(100, 3));
        assertEquals("image", 0xFF3366CC, shown.getPixel(100, 60));
    }
}
