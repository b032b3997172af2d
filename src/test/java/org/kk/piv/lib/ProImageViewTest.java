/*
 * Checks ProImageView's visible results by drawing it into bitmaps and reading individual pixels:
 * replacing and loading images, rounded corners and the circle cut, borders, watermark placement
 * and truncation, layered and background drawables, the first fit for each scale type, dp
 * conversion and scale limits. Each test builds a fresh view through Host, usually attached at
 * 200x200 px. textBox turns a drawn bitmap into the bounds of every pixel that differs from a
 * solid image colour; the watermark tests use it to find where the text landed.
 */
package org.kk.piv.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.kk.piv.lib.Host.activity;
import static org.kk.piv.lib.Host.attach;
import static org.kk.piv.lib.Host.attachWith;
import static org.kk.piv.lib.Host.matrix;
import static org.kk.piv.lib.Host.shown;
import static org.kk.piv.lib.Host.solid;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kk.piv.example.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** Images, shape, border, watermark, background, first fit and scale limits, seen in drawn pixels. */
@RunWith(RobolectricTestRunner.class)
public class ProImageViewTest {

    /**
     * The value read from a pixel the view left undrawn, such as a cut corner or space beside the
     * image.
     */
    private static final int CLEAR = Color.TRANSPARENT;

    @Test
    public void aSecondImageReplacesTheFirstAtItsOwnSize() {
        ProImageView view = attach(new ProImageView(activity()));
        view.setImageResource(R.drawable.sample); // 100x100 blue, fitted at scale 2
        // Runs the work queued by setImageResource before the view is drawn.
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF3366CC, shown(view).getPixel(150, 100));

        // A 50x100 image fits the 200px height at scale 2, becoming 100x200 centred at x 50..150.
        // x=50 is its first column and x=150 lies just past its right edge, so a clear pixel there
        // shows the fit was redone for the new size instead of kept from the square image.
        view.setImageBitmap(solid(50, 100, Color.GREEN));
        Bitmap shown = shown(view);
        assertEquals(Color.GREEN, shown.getPixel(50, 100));
        assertEquals(CLEAR, shown.getPixel(150, 100));
    }

    @Test
    public void setImageUriLoadsAFile() throws Exception {
        ProImageView view = new ProImageView(activity());
        // Writes a 100x100 PNG to the cache dir so it can be loaded through a file Uri.
        File file = new File(view.getContext().getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            solid(100, 100, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The radius and the image are both set before attach, so they must survive the first
        // layout.
        view.setCornerRadius(30);
        view.setImageURI(Uri.fromFile(file));
        attach(view);
        Bitmap shown = shown(view);
        assertEquals(Color.RED, shown.getPixel(100, 100));
        assertEquals("drawn rounded", CLEAR, shown.getPixel(1, 1));
    }

    @Test
    public void cornerRadiusRoundsAndCircleViewCuts() {
        ProImageView view = attachWith(solid(200, 200, Color.RED));
        // The image fills the view at scale 1. The 20px arc is centred at (20,20), so (1,1), about
        // 27 px from that centre, is cut while (20,20) stays red.
        view.setCornerRadius(20);
        Bitmap rounded = shown(view);
        assertEquals(CLEAR, rounded.getPixel(1, 1));
        assertEquals(Color.RED, rounded.getPixel(20, 20));

        // The circle has diameter 200 and centre (100,100); (20,20) is about 113 px from the
        // centre, outside it.
        view.setCircleView(true);
        Bitmap circle = shown(view);
        assertEquals(CLEAR, circle.getPixel(20, 20));
        assertEquals(Color.RED, circle.getPixel(100, 100));

        // A 200x100 image whose bottom row is blue and the rest red; in the circle view the check
        // at (100,150) expects red, so that edge row must not show there.
        Bitmap wide = solid(200, 100, Color.RED);
        for (int x = 0; x < 200; x++) {
            wide.setPixel(x, 99, Color.BLUE);
        }
        ProImageView cut = new ProImageView(activity());
        cut.setCircleView(true);
        cut.setImageBitmap(wide);
        attach(cut);
        assertEquals("no edge pixels past the image", Color.RED, shown(cut).getPixel(100, 150));
    }

    @Test
    public void borderRingsRectangleAndCircle() {
        for (boolean circle : new boolean[]{false, true}) {
            ProImageView view = attachWith(solid(200, 200, Color.RED));
            view.setCircleView(circle);
            view.enableBorder(true);
            view.setBorderColor(Color.BLUE);
            // A 10px blue border. (100,5) falls in the band in both shapes, since the circle also
            // touches y=0 at x=100, while (100,15) is past the band and shows the image.
            view.setBorderWidth(10);
            Bitmap shown = shown(view);
            assertEquals("circle " + circle, Color.BLUE, shown.getPixel(100, 5));
            assertEquals("circle " + circle, Color.RED, shown.getPixel(100, 15));
        }
    }

    @Test
    public void watermarkColourTouchesOnlyTheText() {
        ProImageView view = attach(new ProImageView(activity()));
        view.setWatermarkText("PIV");
        view.setWatermarkPosition(ProImageView.PIV_WATERMARK_POSITION_CENTER);
        view.setWatermarkTextStyle(ProImageView.PIV_WATERMARK_TEXT_STYLE_BOLD);
        view.setWatermarkTextSize(40);
        // A half-transparent colour: the corner at (10,10) staying pure red shows the colour
        // reaches only the glyphs.
        view.setWatermarkTextColor(0x80FFFFFF);
        view.showWatermark(true);
        view.setImageBitmap(solid(200, 200, Color.RED));
        // Built from the image rather than the view; the narrow case below shows its width follows
        // the image's.
        Bitmap marked = view.getViewBitmap();
        assertEquals(Color.RED, marked.getPixel(10, 10));
        // With a solid red image every non-red pixel belongs to the text, so the box bounds the
        // glyphs, and it must cover (100,90) near the middle.
        Rect text = textBox(marked, Color.RED);
        assertTrue("text near the centre: " + text, text.contains(100, 90));
    }

    @Test
    public void viewBitmapIsTheShownImageWithItsWatermark() {
        ProImageView view = attachWith(solid(200, 200, Color.BLACK));
        view.setWatermarkText("PIV");
        view.showWatermark(true);
        // On black, any non-black pixel is watermark, so a non-empty box shows that text is drawn
        // with only the text and the show flag set.
        assertFalse(textBox(view.getViewBitmap(), Color.BLACK).isEmpty());
        // A 200px image sits at scale 1 in the 200px view, so the image bitmap and the drawn view
        // must match pixel for pixel.
        assertTrue(view.getViewBitmap().sameAs(shown(view)));
    }

    @Test
    public void watermarkPositionsFollowTheThreeByThreeGrid() {
        // The expected column and row for positions 0 to 6: the three top cells, the centre, then
        // the three bottom cells.
        int[][] cells = {{0, 0}, {1, 0}, {2, 0}, {1, 1}, {0, 2}, {1, 2}, {2, 2}};
        for (int position = 0; position < cells.length; position++) {
            ProImageView view = new ProImageView(activity());
            view.setWatermarkText("W");
            view.setWatermarkTextSize(20);
            view.setWatermarkPosition(position);
            view.showWatermark(true);
            // A 300px image with 100px cells, so dividing the text centre by 100 gives its cell: a
            // centre at (250,270) gives column 2, row 2.
            view.setImageBitmap(solid(300, 300, Color.BLACK));
            Rect text = textBox(view.getViewBitmap(), Color.BLACK);
            assertEquals("column of position " + position, cells[position][0], text.centerX() / 100);
            assertEquals("row of position " + position, cells[position][1], text.centerY() / 100);
        }
    }

    @Test
    public void tooLongWatermarkIsCutWithDots() {
        for (boolean border : new boolean[]{false, true}) {
            ProImageView view = new ProImageView(activity());
            view.enableBorder(border);
            view.setBorderWidth(5);
            // Thirty W's at 30px are far wider than the 300px image, so the text cannot fit whole.
            view.setWatermarkText("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW");
            view.setWatermarkTextSize(30);
            // With the border the text goes bottom right and without it top left, so the cut is
            // checked against both horizontal edges.
            view.setWatermarkPosition(border ? ProImageView.PIV_WATERMARK_POSITION_BOTTOM_RIGHT
                    : ProImageView.PIV_WATERMARK_POSITION_TOP_LEFT);
            view.showWatermark(true);
            view.setImageBitmap(solid(300, 300, Color.BLACK));
            Bitmap marked = view.getViewBitmap();
            Rect text = textBox(marked, Color.BLACK);
            // The text must stay strictly inside the image's 300 columns, with no glyph on the
            // first or last column.
            assertTrue("inside the image: " + text, text.left > 0 && text.right < 300);
            // the last glyphs are dots on the baseline, in the lower half of the text
            Rect end = textBox(Bitmap.createBitmap(marked, text.right - 4, 0, 4, 300), Color.BLACK);
            assertTrue("ends in dots, border " + border, end.top > text.centerY());
        }
        ProImageView narrow = new ProImageView(activity());
        narrow.enableBorder(true);
        narrow.setBorderWidth(10);
        narrow.setWatermarkText("PIV");
        narrow.showWatermark(true);
        narrow.setImageBitmap(solid(20, 100, Color.BLACK)); // no room for a letter inside the border
        // Even when no letter fits, the call returns a bitmap of the image's 20px width.
        assertEquals(20, narrow.getViewBitmap().getWidth());
    }

    @Test
    public void circleViewShowsTheWatermarkOnlyAtTheCentre() {
        for (int position : new int[]{ProImageView.PIV_WATERMARK_POSITION_TOP_LEFT,
                ProImageView.PIV_WATERMARK_POSITION_CENTER}) {
            ProImageView view = new ProImageView(activity());
            view.setCircleView(true);
            view.setWatermarkText("W");
            view.setWatermarkPosition(position);
            view.showWatermark(true);
            view.setImageBitmap(solid(200, 200, Color.BLACK));
            // Text appears only for the centre position; at the top left the expected box is
            // empty.
            assertEquals(position == ProImageView.PIV_WATERMARK_POSITION_CENTER,
                    !textBox(view.getViewBitmap(), Color.BLACK).isEmpty());
        }
    }

    @Test
    public void layeredImageHasItsSizedLayerStretchedAndRounded() {
        ProImageView view = attach(new ProImageView(activity()));
        view.setCornerRadius(30);
        Drawable red = new BitmapDrawable(view.getResources(), solid(50, 50, Color.RED));
        // Only the bitmap layer has a size, 50x50, so the stack is fitted at scale 4 and the red
        // layer covers the view out to x 190; at (1,1), inside the 30px corner, the expectation is
        // the colour layer's blue rather than clear.
        view.setImageDrawable(new LayerDrawable(new Drawable[]{new ColorDrawable(Color.BLUE), red}));
        ShadowLooper.idleMainLooper();
        Bitmap shown = shown(view);
        assertEquals(Color.RED, shown.getPixel(190, 100));
        assertEquals("the colour layer under a rounded corner", Color.BLUE, shown.getPixel(1, 1));

        // The same kind of image from XML: android:src names a layered resource, expected to show
        // the sample's colour at the centre.
        ProImageView fromXml = attach(new ProImageView(activity(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/layers").build()));
        assertEquals(0xFF3366CC, shown(fromXml).getPixel(100, 100));
    }

    @Test
    public void backgroundIsDrawnThroughTheRoundedDrawable() {
        ProImageView view = attach(new ProImageView(activity()));
        // The background must come back wrapped in a RoundedProImageDrawable that still draws the
        // resource's pixels.
        view.setBackgroundResource(R.drawable.sample);
        assertTrue(view.getBackground() instanceof RoundedProImageDrawable);
        assertEquals(0xFF3366CC, shown(view).getPixel(150, 150));
    }

    @Test
    public void firstFitFollowsTheScaleType() {
        String[] types = {"fitCenter", "centerCrop", "fitXY", "center"};
        // Expected getScale for a 100x50 image in 200x200: fitCenter takes min(2, 4) = 2,
        // centerCrop max(2, 4) = 4, fitXY reports its x factor 2 while stretching y by 4, and
        // center keeps 1.
        float[] scales = {2, 4, 2, 1};
        for (int i = 0; i < types.length; i++) {
            ProImageView view = new ProImageView(activity(), Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.scaleType, types[i]).build());
            view.setImageBitmap(solid(100, 50, Color.RED));
            attach(view);
            assertEquals(types[i], scales[i], view.getScale(), 0.001f);
            Bitmap shown = shown(view);
            assertEquals(types[i], Color.RED, shown.getPixel(100, 100));
            // Only center leaves (20,100) clear, since the unscaled image spans x 50..150.
            assertEquals(types[i], i == 3 ? CLEAR : Color.RED, shown.getPixel(20, 100));
            float[] values = matrix(view);
            // Image column 50, its middle, must land on view x 100: fitCenter has translate 0 and
            // 0 + 2*50 = 100, centerCrop -100 + 4*50 = 100, center 50 + 1*50 = 100.
            assertEquals(types[i] + " centred", 100f, values[Matrix.MTRANS_X] + values[Matrix.MSCALE_X] * 50, 0.5f);
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dimensionsFromXmlMatchTheSameValuesInCode() {
        // At xhdpi one dp or sp is 2 px; the drawings must match pixel for pixel, so 20 passed to
        // a setter has to end up the same as 20dp from XML.
        ProImageView fromXml = new ProImageView(activity(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cornerRadius, "20dp")
                .addAttribute(R.attr.enableBorder, "true")
                .addAttribute(R.attr.borderWidth, "4dp")
                .addAttribute(R.attr.watermarkTextSize, "20sp")
                .addAttribute(R.attr.watermarkText, "PIV")
                .addAttribute(R.attr.showWatermark, "true").build());
        ProImageView inCode = new ProImageView(activity());
        inCode.setCornerRadius(20);
        inCode.enableBorder(true);
        inCode.setBorderWidth(4);
        inCode.setWatermarkTextSize(20);
        inCode.setWatermarkText("PIV");
        inCode.showWatermark(true);
        for (ProImageView view : new ProImageView[]{fromXml, inCode}) {
            view.setImageBitmap(solid(200, 200, Color.RED));
            attach(view);
        }
        assertTrue(shown(fromXml).sameAs(shown(inCode)));
    }

    @Test
    public void scaleLimitsAreTimesTheFittedScale() {
        ProImageView view = attachWith(solid(100, 50, Color.RED));
        // A 100x50 image fits at 2; the limits read back as absolute scales, 2 and 4, while
        // setMaxScale below takes a factor of the fit.
        assertEquals(2f, view.getScale(), 0f);
        assertEquals(2f, view.getMinScale(), 0f);
        assertEquals(4f, view.getMaxScale(), 0f);
        view.setMaxScale(1.5f);
        // A maximum factor of 1.5 reads back as 1.5 * 2 = 3.
        assertEquals(3f, view.getMaxScale(), 0f);
        // Both are rejected: a minimum factor of 2 lies above the maximum factor 1.5, and a
        // maximum of 0.5 lies below the minimum factor 1.
        assertThrows(IllegalArgumentException.class, () -> view.setMinScale(2f));
        assertThrows(IllegalArgumentException.class, () -> view.setMaxScale(0.5f));
    }

    @Test
    public void attachedAgainItKeepsItsImageAndSetters() {
        ProImageView view = attachWith(solid(200, 200, Color.RED));
        ViewGroup parent = (ViewGroup) view.getParent();
        // Detaching and re-adding the view runs its attach handling again; the setters that follow
        // must still apply to the kept image.
        parent.removeView(view);
        parent.addView(view, new ViewGroup.LayoutParams(200, 200));
        ShadowLooper.idleMainLooper();
        view.setCircleView(true);
        view.enableBorder(true);
        view.setBorderColor(Color.BLUE);
        view.setBorderWidth(10);
        view.setWatermarkText("W");
        view.showWatermark(true);
        Bitmap shown = shown(view);
        // (100,5) is in the blue border band and (20,20) outside the circle.
        assertEquals(Color.BLUE, shown.getPixel(100, 5));
        assertEquals(CLEAR, shown.getPixel(20, 20));
    }

    @Test
    public void drawableToBitmapDrawsAnyDrawable() {
        Bitmap color = RoundedProImageDrawable.drawableToBitmap(new ColorDrawable(Color.RED));
        // A ColorDrawable has no intrinsic size, yet it still yields a bitmap, 2 px wide, filled
        // with its colour.
        assertEquals(2, color.getWidth());
        assertEquals(Color.RED, color.getPixel(1, 1));
        Bitmap shape = RoundedProImageDrawable.drawableToBitmap(
                activity().getDrawable(R.drawable.sample));
        // A drawable with an intrinsic size keeps it: the sample is 100 px tall.
        assertEquals(100, shape.getHeight());
        assertEquals(0xFF3366CC, shape.getPixel(50, 50));
    }

    /** The bounds of the pixels that differ from the background colour; empty when there are none. */
    private static Rect textBox(Bitmap bitmap, int background) {
        Rect box = null;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != background) {
                    if (box == null) {
                        box = new Rect(x, y, x + 1, y + 1);
                    }
                    // The first differing pixel seeds the box; Rect.union then widens it to cover
                    // each later 1-pixel hit.
                    box.union(x, y, x + 1, y + 1);
                }
            }
        }
        // An empty Rect when nothing differs, so callers can test isEmpty.
        return box == null ? new Rect() : box;
    }
}
