/*
 * Paints a bitmap through a shader clipped to a rounded rectangle or to a centred circle, with an
 * optional stroked border and optional text baked into a copy of the bitmap. The constructor,
 * setViewBitmap and showWatermark(true) can rebuild the painted bitmap, the shader on mPaint and
 * circleDiameter from a source bitmap. draw and the intrinsic-size methods read those derived
 * values. Watermark text, size, colour, style, position and the border flag are read only while a
 * watermarked bitmap is being built, so set them before showWatermark(true) or setViewBitmap.
 * drawableToBitmap is a standalone helper that turns any drawable into a bitmap.
 */
package org.kk.piv.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * <p>
 * An customized drawable which can create drawable with corner radius in light way.
 * </p>
 */
public class RoundedProImageDrawable extends Drawable implements IRoundedProImageView {

    /**
     * Default border color, yellow
     */
    public static final int DEFAULT_BORDER_COLOR = 0xFFFFFF00;

    /**
     * Default border width, 30dp
     */
    public static final float DEFAULT_BORDER_WIDTH = 30;

    /**
     * Default watermark text size, 30
     */
    public static final float DEFAULT_WATERMARK_TEXT_SIZE = 30;

    /**
     * Default watermark text color, white.
     */
    public static final int DEFAULT_WATERMARK_TEXT_COLOR = 0xFFFFFFFF;

    /**
     * The bitmap actually painted and the image behind bitmapShader. It is either the source or a
     * watermarked copy of it.
     */
    private Bitmap mBitmap;
    private Paint mPaint;
    private Paint mBorderPaint;

    /**
     * Drawing area for the rounded-rectangle branch of draw. Only setBounds assigns it, so bounds
     * must be set before that branch runs.
     */
    private RectF rectF;

    private int borderColor = DEFAULT_BORDER_COLOR;

    /**
     * Stroke width in pixels. init sets 30dp converted by the display density, e.g. 90px at
     * density 3, while setBorderWidth stores its argument as it is.
     */
    private float borderWidth;

    private float cornerRadius = 0;

    /**
     * Shorter side of mBitmap. It is the circle's diameter and, for circle views, both intrinsic
     * dimensions.
     */
    private int circleDiameter;

    private boolean isCircleView = false;

    private boolean isEnableBorder = false;

    private boolean isShowWatermark = false;

    private int watermarkTextColor = DEFAULT_WATERMARK_TEXT_COLOR;

    /**
     * Text size in pixels, which init sets from 30sp through the display metrics.
     */
    private float watermarkTextSize;

    private int watermarkTextStyle = Typeface.NORMAL;

    private String currentWatermarkText = null;

    /**
     * Position constant from ProImageView. createWatermarkBitmap uses its bottom-right layout for
     * any value it doesn't match.
     */
    private int currentWatermarkPosition = ProImageView.PIV_WATERMARK_POSITION_BOTTOM_RIGHT;

    private ProImageView proImageView;

    /**
     * Returned by getScaleType; nothing in this class changes it.
     */
    private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;

    /**
     * Shader over mBitmap. CLAMP repeats the edge pixels wherever the drawn shape reaches past the
     * bitmap.
     */
    private BitmapShader bitmapShader;

    /**
     * To construct a rounded drawable for image view usage only, don't use this
     * out of ProImageView
     */
    public RoundedProImageDrawable(ProImageView piv, Bitmap bitmap) {
        this.proImageView = piv;
        this.mBitmap = bitmap;
        // init reads the view's resources and the bitmap, so both fields must be assigned before
        // this call.
        init();
    }

    private void init() {
        // Converting through the view's display metrics scales the defaults with density. For the
        // sp text size, the conversion also applies the user's font scale.
        watermarkTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_WATERMARK_TEXT_SIZE,
                proImageView.getResources().getDisplayMetrics());
        borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BORDER_WIDTH, proImageView
                .getContext().getResources().getDisplayMetrics());
        // FILTER_BITMAP_FLAG smooths the bitmap when the shader samples it at a scale other than
        // 1:1.
        this.mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setDither(true);

        if (mBitmap != null) {
            if (isShownWatermark()) {
                // a circle view only shows the watermark in the center
                if (!isCircleView || (isCircleView && (getWatermarkPosition() == ProImageView.PIV_WATERMARK_POSITION_CENTER))) {
                    mBitmap = createWatermarkBitmap(getWatermarkPosition(), mBitmap, getWatermarkText());
                }
            }
            // With no local matrix, the shader puts bitmap pixel (x, y) at canvas point (x, y), so
            // draw places its shapes in bitmap coordinates.
            bitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mPaint.setShader(bitmapShader);
            // The circle spans the shorter side, e.g. 200x100 gives diameter 100, so draw() crops
            // the longer side.
            circleDiameter = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        }

        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mPaint.setDither(true);
        // A STROKE is centred on the shape's edge, and draw relies on this when it insets by half
        // the width.
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Kept as floats for drawRoundRect, while the super call keeps getBounds() in step.
        rectF = new RectF(left, top, right, bottom);
    }

    @Override
    public void draw(Canvas canvas) {

        // Half the stroke, because a stroke reaches this far on each side of its path.
        float halfBorderWidth = borderWidth / 2;
        if (isCircleView) {
            // Float division keeps an odd diameter exact, e.g. 101 gives 50.5.
            float circleViewRadius = 1.0f * circleDiameter / 2;
            // The circle is drawn about the bitmap's centre and the canvas shifted to put it at
            // the drawable's, so the longer side is cropped evenly: 200x100 shows x 50..150.
            float centreX = mBitmap.getWidth() / 2.0f;
            float centreY = mBitmap.getHeight() / 2.0f;
            // For 200x100, radius 50 and centre (100, 50) give translate(-50, 0), which moves the
            // circle to (50, 50) inside a 100x100 square at the canvas origin.
            canvas.translate(circleViewRadius - centreX, circleViewRadius - centreY);
            if (isEnableBorder) {
                // The fill shrinks by the whole width, while the stroke below is centred half a
                // width in. So the ring covers r - borderWidth to r, e.g. radius 50 and width 10
                // give a fill to 40 and a ring from 40 to 50.
                canvas.drawCircle(centreX, centreY, circleViewRadius - borderWidth, mPaint);
                mBorderPaint.setColor(borderColor);
                mBorderPaint.setStrokeWidth(borderWidth);
                canvas.drawCircle(centreX, centreY, circleViewRadius - halfBorderWidth, mBorderPaint);
            } else {
                canvas.drawCircle(centreX, centreY, circleViewRadius, mPaint);
            }
            // Undoes the earlier translate so the canvas goes back to its caller unchanged.
            canvas.translate(centreX - circleViewRadius, centreY - circleViewRadius);
        } else {
            if (isEnableBorder) {
                // Works on a copy so rectF keeps the full bounds for later draws.
                RectF tmpRectF = new RectF(rectF);
                // Insetting by half the width keeps the centred stroke inside the bounds. The
                // image fill uses the same inset rectangle and lies under the inner half of the
                // stroke.
                tmpRectF.bottom -= halfBorderWidth;
                tmpRectF.right -= halfBorderWidth;
                tmpRectF.top += halfBorderWidth;
                tmpRectF.left += halfBorderWidth;
                // One radius serves both x and y and is not scaled; with cornerRadius 0 this is a
                // plain rectangle.
                canvas.drawRoundRect(tmpRectF, cornerRadius, cornerRadius, mPaint);
                mBorderPaint.setColor(borderColor);
                mBorderPaint.setStrokeWidth(borderWidth);
                canvas.drawRoundRect(tmpRectF, cornerRadius, cornerRadius, mBorderPaint);
            } else {
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, mPaint);
            }
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap holding srcBitmap with the text drawn over it, or srcBitmap
     * itself when the text is null or empty. Positions treat the image as a 3x3 grid, and each
     * computed point is the origin of the text's baseline. Text wider than the space left is cut
     * and given "...". With the border on, the offsets move inward by borderWidth so the text
     * clears the ring or frame that draw adds.
     */
    private Bitmap createWatermarkBitmap(int position, Bitmap srcBitmap, String watermarkText) {
        if (watermarkText == null || watermarkText.length() == 0) {
            return srcBitmap;
        }

        int w = srcBitmap.getWidth();
        int h = srcBitmap.getHeight();

        // Drawing on a new bitmap leaves srcBitmap unchanged, which is why the callers replace
        // mBitmap with the result.
        Bitmap bmpTemp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpTemp);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(watermarkTextColor);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, watermarkTextStyle));
        paint.setSubpixelText(true);
        paint.setTextSize(watermarkTextSize); // 字体大小

        // The source is drawn first so the text paints over it.
        canvas.drawBitmap(srcBitmap, 0, 0, null);

        float dxText = 0, dyText = 0;
        // The integer division happens before widening to float, e.g. w 301 gives 100, not 100.33.
        float oneThirdGrid_W = w / 3;
        float oneThirdGridHalf_W = oneThirdGrid_W / 2.0f;
        float oneThirdGrid_H = h / 3;
        float oneThirdGridHalf_H = oneThirdGrid_H / 2.0f;
        switch (position) {
        case ProImageView.PIV_WATERMARK_POSITION_TOP_LEFT:
            // With w 300, a third is 100 and its half is 50, so x = 25 - 12.5 = 12.5. With h 300,
            // the baseline y is 25.
            dxText = oneThirdGridHalf_W / 2.0f - oneThirdGridHalf_W / 4.0f;
            dyText = oneThirdGridHalf_H / 2.0f;
            if (isEnableBorder()) {
                // breakText gives how many characters fit in the width. One more is dropped and
                // "..." appended to mark the cut, leaving only "..." when not even one fits.
                if (paint.measureText(watermarkText) >= w - borderWidth * 2.0f - dxText * 2.0f) {
                    int pos = paint.breakText(watermarkText, true, w - borderWidth * 2.0f - dxText * 2.0f, null);
                    watermarkText = watermarkText.substring(0, Math.max(pos - 1, 0)) + "...";
                }
                // The width check above already subtracts the border on both sides; only after it
                // does the origin move in by the border.
                dxText += borderWidth;
                dyText += borderWidth;
            } else {
                if (paint.measureText(watermarkText) >= w - dxText * 2.0f) {
                    int pos = paint.breakText(watermarkText, true, w - dxText * 2.0f, null);
                    watermarkText = watermarkText.substring(0, Math.max(pos - 1, 0)) + "...";
                }
            }
            break;
        case ProImageView.PIV_WATERMARK_POSITION_TOP_CENTER:
            if (isEnableBorder()) {
                if (paint.measureText(watermarkText) >= w - borderWidth * 2.0f - oneThirdGridHalf_W / 4.0f) {
                    int pos = paint.breakText(watermarkText, true, w - borderWidth * 2.0f - oneThirdGridHalf_W / 2.0f,
                            null);
                    watermarkText = watermarkText.substring(0, Math.max(pos - 1, 0)) + "...";
                }
                dyText = oneThirdGridHalf_H / 2.0f + borderWidth;
            } else {
                if (paint.measureText(watermarkText) >= w - oneThirdGridHalf_W / 4.0f) {
                    int pos = paint.breakText(watermarkText, true, w - oneThirdGridHalf_W / 2.0f, null);
                    watermarkText = watermarkText.substring(0, Math.max(pos - 1, 0)) + "...";
                }
                dyText = oneThirdGridHalf_H / 2.0f;
            }
            // Centres the text on the middle third using its width after any cut, e.g. 150 -
            // width/2 for w 300.
            dxText = oneThirdGrid_W + oneThirdGridHalf_W - paint.measureText(watermarkText) / 2.0f;
            break;
        case ProImageView.PIV_WATERMARK_POSITION_TOP_RIGHT:
            if (isEnableBorder()) {
                if (paint.measureText(watermarkText) >= w - borderWidth * 2.0f - oneThirdGridHalf_W / 4.0f) {
                    int pos = paint.breakText(watermarkText, true, w - borderWidth * 2.0f - oneThirdGridHalf_W / 2.0f,
                            null);
                    watermarkText = watermarkText.substring(0, Math.max(pos - 1, 0)) + "...";
                }
                // Right-aligns the text so that it ends oneThirdGridHalf_W / 4 (12.5 for w 300)
                // plus the border width in from the right edge.
                dxText = w - oneThirdGridHalf_W / 4.0f - paint.measureText(watermarkText) - borderWidth;
                dyText = oneThirdGridHalf_H / 2.0f + borderWidth;
            } else {
                if (paint.measureText(watermarkText) >= w - oneThirdGridHalf_W / 4.0f) {
                    int pos = paint.breakText(watermarkText, true, w - oneThirdGridHalf_W / 2.0f, null);
                    watermarkText = watermarkText.substring(0, Math.max(pos - 1, 0)) + "...";
                }
                dxText = w - oneThirdGridHalf_W / 4.0f - paint.measureText(watermarkText);
                dyText = oneThirdGridHalf_H / 2.0f;
            }
            break;
        case ProImageView.PIV_WATERMARK_POSITION_CENTER:
            if (isEnableBorder()) {
                if (paint.measureText(watermarkText) >= w - borderWidth * 2.0f - oneThirdGridHalf_W / 4.0f) {
                    int pos = paint.breakText(watermarkText, true, w - borderWidth * 2.0f - oneThirdGridHalf_W / 2.0f,
                            null);
                    watermarkText = watermarkText.substring(0, Math.max(pos - 1, 0)) + "...";
                }
            } else {
                if (paint.measureText(watermarkText) >= w - oneThirdGridHalf_W / 4.0f) {
                    int pos = paint.breakText(watermarkText, true, w - oneThirdGridHalf_W / 2.0f, null);
                    watermarkText = watermarkText.substring(0, Math.max(pos - 1, 0)) + "...";
                }
            }
            dxText = oneThirdGrid_W + oneThirdGridHalf_W - paint.measureText(watermarkText) / 2.0f;
            // Puts the baseline in the middle of the centre row, 150 for h 300. With a border, it
            // moves down half a border width.
            dyText = oneThirdGridHalf_H + oneThirdGrid_H;
            if (isEnableBorder()) {
                dyText += borderWidth / 2.0f;
            }
            break;
        case ProImageView.PIV_WATERMARK_POSITION_BOTTOM_LEFT:
            dxText = oneThirdGridHalf_W / 2.0f - oneThirdGridHalf_W / 4.0f;
            // Puts the baseline near the bottom: for h 300 it is 200 + 50 + 25 + 12.5 = 287.5,
            // leaving 12.5 below.
            dyText = oneThirdGrid_H * 2.0f + oneThirdGridHalf_H + oneThirdGridHalf_H / 2.0f + oneThirdGridHalf_H / 4.0f;
            if (isEnableBorder()) {
                if (paint.measureText(watermarkText) >= w - borderWidth * 2.0f - dxText * 2.0f) {
                    int pos = paint.breakText(watermarkText, true, w - borderWidth * 2.0f - dxText * 2.0f, null);
                    watermarkText = watermarkText.substring(0, Math.max(pos - 1, 0)) + "...";
                }
                dxText += borderWidth;
                // Subtracting moves the baseline up, away from the bottom border.
                dyText -= borderWidth;
            } else {
                if (paint.measureText(watermarkText) >= w - dxText * 2.0f) {
                    int pos = paint.breakText(watermarkText, true, w - dxText * 2.0f, null);
                    watermarkText = watermarkText.substring(0, Math.max(pos - 1, 0)) + "...";
                }
            }
            break;
        case ProImageView.PIV_WATERMARK_POSITION_BOTTOM_CENTER:
            if (isEnableBorder()) {
                if (paint.measureText(watermarkText) >= w - borderWidth * 2.0f - oneThirdGridHalf_W / 4.0f) {
                    int pos = paint.breakText(watermarkText, true, w - borderWidth * 2.0f - oneThirdGridHalf_W / 2.0f,
                            null);
                    watermarkText = watermarkText.substring(0, Math.max(pos - 1, 0)) + "...";
                }
                dyText = oneThirdGrid_H * 2.0f + oneThirdGridHalf_H + oneThirdGridHalf_H / 2.0f
                        + oneThirdGridHalf_H / 4.0f;
                dyText -= borderWidth;
            } else {
                if (paint.measureText(watermarkText) >= w - oneThirdGridHalf_W / 4.0f) {
                    int pos = paint.breakText(watermarkText, true, w - oneThirdGridHalf_W / 2.0f, null);
                    watermarkText = watermarkText.substring(0, Math.max(pos - 1, 0)) + "...";
                }
                dyText = oneThirdGrid_H * 2.0f + oneThirdGridHalf_H + oneThirdGridHalf_H / 2.0f
                        + oneThirdGridHalf_H / 4.0f;
            }
            dxText = oneThirdGrid_W + oneThirdGridHalf_W - paint.measureText(watermarkText) / 2.0f;
            break;
        // Any position not matched above, bottom right included, uses this layout.
        default: // bottom right
            if (isEnableBorder()) {
                if (paint.measureText(watermarkText) >= w - borderWidth * 2.0f - oneThirdGridHalf_W / 4.0f) {
                    int pos = paint.breakText(watermarkText, true, w - borderWidth * 2.0f - oneThirdGridHalf_W / 2.0f,
                            null);
                    watermarkText = watermarkText.substring(0, Math.max(pos - 1, 0)) + "...";
                }
                dxText = w - oneThirdGridHalf_W / 4.0f - paint.measureText(watermarkText) - borderWidth;
                dyText = oneThirdGrid_H * 2.0f + oneThirdGridHalf_H + oneThirdGridHalf_H / 2.0f + oneThirdGridHalf_H
                        / 4.0f - borderWidth;
            } else {
                if (paint.measureText(watermarkText) >= w - oneThirdGridHalf_W / 4.0f) {
                    int pos = paint.breakText(watermarkText, true, w - oneThirdGridHalf_W / 2.0f, null);
                    watermarkText = watermarkText.substring(0, Math.max(pos - 1, 0)) + "...";
                }
                dxText = w - oneThirdGridHalf_W / 4.0f - paint.measureText(watermarkText);
                dyText = oneThirdGrid_H * 2.0f + oneThirdGridHalf_H + oneThirdGridHalf_H / 2.0f + oneThirdGridHalf_H
                        / 4.0f;
            }
            break;
        }
        if (watermarkText != null && watermarkText.length() != 0) {
            // SOLID draws the glyphs solid and blurs 1 pixel outside them, which softens the text
            // edge.
            paint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.SOLID));
            canvas.drawText(watermarkText, dxText, dyText, paint);
        }
        return bmpTemp;
    }

    @Override
    public int getIntrinsicWidth() {
        // A circle view reports a square of the bitmap's shorter side.
        if (isCircleView) {
            return circleDiameter;
        }
        // Reports 0 when there is no bitmap, which drawableToBitmap raises to 2.
        return mBitmap == null ? 0 : mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        if (isCircleView) {
            return circleDiameter;
        }
        return mBitmap == null ? 0 : mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the image paint takes alpha and the colour filter; the border paint keeps its own
        // colour.
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, because the corners or the area outside the circle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public ImageView.ScaleType getScaleType() {
        return mScaleType;
    }

    @Override
    public void setCircleView(boolean circleView) {
        // The shape changes at the next draw and size query. The check for a watermark inside a
        // circle uses this value only at the next rebuild.
        this.isCircleView = circleView;
    }

    @Override
    public void setBorderColor(int color) {
        this.borderColor = color;
    }

    @Override
    public void setBorderWidth(float width) {
        // Stored as given, in pixels, unlike the dp default that init converts.
        this.borderWidth = width;
    }

    @Override
    public void setCornerRadius(float radius) {
        this.cornerRadius = radius;
    }

    @Override
    public void enableBorder(boolean enableBorder) {
        this.isEnableBorder = enableBorder;
    }

    @Override
    public boolean isEnableBorder() {
        return isEnableBorder;
    }

    @Override
    public Bitmap getViewBitmap() {
        // Returns the bitmap actually painted, which may be the watermarked copy.
        return mBitmap;
    }

    @Override
    public void showWatermark(boolean showWatermark) {
        // Only turning the watermark on does any work; passing false only clears the flag.
        this.isShowWatermark = showWatermark;
        if (isShowWatermark) {
            if (!isCircleView || (isCircleView && (getWatermarkPosition() == ProImageView.PIV_WATERMARK_POSITION_CENTER))) {
                // The source comes from the view rather than from mBitmap. Nothing changes when
                // the view has no bitmap.
                if (proImageView.getViewBitmap() == null) {
                    return;
                }

                mBitmap = createWatermarkBitmap(getWatermarkPosition(), proImageView.getViewBitmap(), getWatermarkText());

                bitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                this.mPaint.setShader(bitmapShader);
                // Kept in step with mBitmap so circle drawing and the intrinsic sizes follow the
                // new bitmap.
                circleDiameter = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
            }
        }
    }

    @Override
    public boolean isShownWatermark() {
        return isShowWatermark;
    }

    @Override
    public void setWatermarkTextColor(int color) {
        this.watermarkTextColor = color;
    }

    @Override
    public void setWatermarkTextSize(float size) {
        this.watermarkTextSize = size;
    }

    @Override
    public void setWatermarkTextStyle(int style) {
        this.watermarkTextStyle = style;
    }

    @Override
    public void setWatermarkText(String text) {
        // Only stored; the text appears at the next watermark build.
        this.currentWatermarkText = text;
    }

    @Override
    public String getWatermarkText() {
        return currentWatermarkText;
    }

    @Override
    public void setWatermarkPosition(int position) {
        this.currentWatermarkPosition = position;
    }

    @Override
    public int getWatermarkPosition() {
        return currentWatermarkPosition;
    }

    public void setViewBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, and the current bitmap and shader stay.
        if (bitmap == null) {
            return;
        }
        mBitmap = bitmap;
        if (isShownWatermark()) {
            if (!isCircleView || (isCircleView && (getWatermarkPosition() == ProImageView.PIV_WATERMARK_POSITION_CENTER))) {
                mBitmap = createWatermarkBitmap(getWatermarkPosition(), mBitmap, getWatermarkText());
            }
        }
        // A new shader is needed because a BitmapShader stays bound to the bitmap it was made
        // with.
        bitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.mPaint.setShader(bitmapShader);
        circleDiameter = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        // The view that shows this drawable re-reads its size and redraws.
        invalidateSelf();
    }

    /**
     * Tries to turn drawable to bitmap with:
     * <ul>
     * <li>BitmapDrawable</li>
     * <li>Directly draw to bitmap(which not consume too much memory but only
     * suit for small image)</li>
     * </ul>
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned directly instead of being redrawn.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // A drawable with no intrinsic size reports -1, and createBitmap needs sizes above 0, so
        // each side is raised to at least 2.
        int width = Math.max(drawable.getIntrinsicWidth(), 2);
        int height = Math.max(drawable.getIntrinsicHeight(), 2);

        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds fill the new bitmap, so the drawable is rendered at its intrinsic size.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            // Any Exception while creating or drawing gives null, so callers must handle a null
            // result.
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
}
