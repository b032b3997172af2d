/*
 * An ImageView that hands zoom, pan and tap handling to a ProImageViewImpl and draws its image
 * through one shared RoundedProImageDrawable, which holds the circle, border, corner and watermark
 * settings. The constructors run the ImageView constructor first and then init, which reads the
 * XML attributes and pushes them into both helpers. Image setters with non-null input turn the
 * incoming picture into a bitmap, store it in the shared drawable and pass that drawable (or a
 * LayerDrawable holding it) to ImageView, so appearance settings survive image changes. Attaching
 * registers a global layout listener through the impl, and detaching calls cleanup on it. Public
 * size setters take dp or sp and convert to px, while XML sizes arrive already in px.
 */
package org.kk.piv.lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;


@SuppressWarnings({"deprecation", "unused"})
public class ProImageView extends ImageView implements IProImageView, IRoundedProImageView {

    // Values for setWatermarkPosition, read from the watermarkTextPosition attribute, where
    // BOTTOM_RIGHT is the default.
    public static final int PIV_WATERMARK_POSITION_TOP_LEFT = 0;
    public static final int PIV_WATERMARK_POSITION_TOP_CENTER = 1;
    public static final int PIV_WATERMARK_POSITION_TOP_RIGHT = 2;
    public static final int PIV_WATERMARK_POSITION_CENTER = 3;
    public static final int PIV_WATERMARK_POSITION_BOTTOM_LEFT = 4;
    public static final int PIV_WATERMARK_POSITION_BOTTOM_CENTER = 5;
    public static final int PIV_WATERMARK_POSITION_BOTTOM_RIGHT = 6;
    // Values for setWatermarkTextStyle; init uses BOLD when the attribute is absent.
    public static final int PIV_WATERMARK_TEXT_STYLE_NORMAL = 0;
    public static final int PIV_WATERMARK_TEXT_STYLE_BOLD = 1;
    public static final int PIV_WATERMARK_TEXT_STYLE_ITALIC = 2;
    public static final int PIV_WATERMARK_TEXT_STYLE_BOLD_ITALIC = 3;

    // Created in init, so every zoom, pan and tap method depends on init having run.
    private ProImageViewImpl pivImpl;
    // The one drawable reused for every image. It may be assigned during ImageView's constructor,
    // before init, and keeps that value because the field has no initializer.
    private RoundedProImageDrawable rPivDrawable;
    private ImageView.ScaleType mScaleType;

    // Passes null attributes, so init falls back to every default below.
    public ProImageView(Context context) {
        this(context, null);
    }

    // Uses 0 as the default style attribute.
    public ProImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // ImageView's constructor can call setImageDrawable for android:src before init runs, which is
    // why that method handles a null rPivDrawable.
    public ProImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // The impl receives this view and the scale type ImageView resolved from XML.
        pivImpl = new ProImageViewImpl(this, super.getScaleType());
        // ImageView's constructor has already built it when android:src is given. Otherwise it is
        // built with no bitmap so the attribute setters below have a target before any image
        // arrives.
        if (rPivDrawable == null)
            rPivDrawable = new RoundedProImageDrawable(this, null);
        // Attributes come from the view tag, then the style attribute, with no default style
        // resource. The array is recycled at the end of init.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.piv_attrs, defStyleAttr, 0);
        boolean circleView = typedArray.getBoolean(R.styleable.piv_attrs_circleView, false);
        rPivDrawable.setCircleView(circleView);
        boolean enableBorder = typedArray.getBoolean(R.styleable.piv_attrs_enableBorder, false);
        rPivDrawable.enableBorder(enableBorder);
        int a_borderColor = typedArray.getColor(R.styleable.piv_attrs_borderColor, Color.YELLOW);
        rPivDrawable.setBorderColor(a_borderColor);
        // getDimension already gives px, so only the default is converted as dp: 30 becomes 60 px
        // at density 2.
        float defaultBorderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                RoundedProImageDrawable.DEFAULT_BORDER_WIDTH, getContext().getResources().getDisplayMetrics());
        float a_borderWidth = typedArray.getDimension(R.styleable.piv_attrs_borderWidth, defaultBorderWidth);
        rPivDrawable.setBorderWidth(a_borderWidth);
        // Already px like the border width. The default of 0 stays 0.
        float a_cornerRadius = typedArray.getDimension(R.styleable.piv_attrs_cornerRadius, 0);
        rPivDrawable.setCornerRadius(a_cornerRadius);
        boolean enableScale = typedArray.getBoolean(R.styleable.piv_attrs_enableScale, false);
        pivImpl.enableScale(enableScale);
        boolean enableTranslate = typedArray.getBoolean(R.styleable.piv_attrs_enableTranslate, false);
        pivImpl.enableTranslate(enableTranslate);
        // These go straight to pivImpl, so checkScaleLevel is not applied to XML values.
        float a_maxScale = typedArray.getFloat(R.styleable.piv_attrs_maxScale, ProImageViewImpl.DEFAULT_MAX_SCALE);
        pivImpl.setMaxScale(a_maxScale);
        float a_minScale = typedArray.getFloat(R.styleable.piv_attrs_minScale, ProImageViewImpl.DEFAULT_MIN_SCALE);
        pivImpl.setMinScale(a_minScale);
        int a_wmTextColor = typedArray.getColor(R.styleable.piv_attrs_watermarkTextColor, Color.WHITE);
        rPivDrawable.setWatermarkTextColor(a_wmTextColor);
        // Already px. The default of 30 is converted as sp, so it also follows the user's font scale.
        float defaultWmTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                RoundedProImageDrawable.DEFAULT_WATERMARK_TEXT_SIZE, getContext().getResources().getDisplayMetrics());
        float a_wmTextSize = typedArray.getDimension(R.styleable.piv_attrs_watermarkTextSize, defaultWmTextSize);
        rPivDrawable.setWatermarkTextSize(a_wmTextSize);
        int aWatermarkTextStyle = typedArray.getInteger(R.styleable.piv_attrs_watermarkTextStyle, PIV_WATERMARK_TEXT_STYLE_BOLD);
        rPivDrawable.setWatermarkTextStyle(aWatermarkTextStyle);
        // Null when the attribute is absent, and passed on as null.
        String a_watermarkText = typedArray.getString(R.styleable.piv_attrs_watermarkText);
        rPivDrawable.setWatermarkText(a_watermarkText);
        int a_wmTextPosition = typedArray.getInteger(
                R.styleable.piv_attrs_watermarkTextPosition, PIV_WATERMARK_POSITION_BOTTOM_RIGHT);
        rPivDrawable.setWatermarkPosition(a_wmTextPosition);
        // Set last, after text, style and position are already in place.
        boolean enableWatermark = typedArray.getBoolean(R.styleable.piv_attrs_showWatermark, false);
        rPivDrawable.showWatermark(enableWatermark);
        typedArray.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with cleanup in onDetachedFromWindow.
        pivImpl.addGlobalLayoutListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both helpers are released but kept, so a view that is attached again still shows its
        // image and takes every delegating call.
        pivImpl.cleanup();
        rPivDrawable.clearColorFilter();
    }

    // The zoom and pan methods below forward to pivImpl unchanged.
    @Override
    public void enableScale(boolean enableScale) {
        pivImpl.enableScale(enableScale);
    }

    @Override
    public boolean isEnableScale() {
        return pivImpl.isEnableScale();
    }

    @Override
    public void enableTranslate(boolean enableTranslate) {
        pivImpl.enableTranslate(enableTranslate);
    }

    @Override
    public boolean isEnableTranslate() {
        return pivImpl.isEnableTranslate();
    }

    @Override
    public float getScale() {
        return pivImpl.getScale();
    }

    @Override
    public float getMaxScale() {
        return pivImpl.getMaxScale();
    }

    @Override
    public float getMinScale() {
        return pivImpl.getMinScale();
    }

    // The new value is stored before the check, so if it ends below the minimum it stays stored
    // even though the exception is thrown. Example: min 1, setMaxScale(0.5) keeps 0.5 and throws.
    @Override
    public void setMaxScale(float scale) {
        pivImpl.setMaxScale(scale);
        checkScaleLevel(getMaxScale(), getMinScale());
    }

    // Stores first and then checks, as setMaxScale does. With max 3, setMinScale(4) keeps 4 and
    // throws.
    @Override
    public void setMinScale(float scale) {
        pivImpl.setMinScale(scale);
        checkScaleLevel(getMaxScale(), getMinScale());
    }

    @Override
    public void setOnViewSingleTapListener(ProImageViewImpl.OnViewSingleTapListener listener) {
        pivImpl.setOnViewSingleTapListener(listener);
    }


    // Routes through setBackgroundDrawable so backgrounds are also drawn rounded.
    public void setBackground(Drawable background) {
        this.setBackgroundDrawable(background);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(new RoundedProImageDrawable(this,
                RoundedProImageDrawable.drawableToBitmap(background)));
    }

    public void setBackgroundResource(int resid) {
        setBackgroundDrawable(getResources().getDrawable(resid));
    }

    // A null bitmap is ignored and the current image stays.
    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm != null) {
            rPivDrawable.setViewBitmap(bm);
            super.setImageDrawable(rPivDrawable);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void setImageDrawable(Drawable drawable) {
        // A null drawable is ignored and the current image stays on screen.
        if (drawable != null) {
            if (drawable instanceof LayerDrawable) {
                // Stretch every sized layer to the view and swap it for the rounded drawable
                LayerDrawable ld = (LayerDrawable) drawable;
                // Null while ImageView's constructor sets android:src.
                if (rPivDrawable == null)
                    rPivDrawable = new RoundedProImageDrawable(this, null);
                int num = ld.getNumberOfLayers();
                for (int i = 0; i < num; i++) {
                    Drawable d = ld.getDrawable(i);
                    // Layers whose intrinsic width is not positive, such as color drawables that
                    // report -1, are left in place unchanged.
                    if (d.getIntrinsicWidth() > 0) {
                        // Example: a 200x100 view with a 50x50 layer gives sx 4 and sy 2, so the
                        // bitmap becomes 200x100. Before layout the layer keeps its own size.
                        float sx = this.getWidth() > 0 ? this.getWidth() * 1.0f / d.getIntrinsicWidth() : 1;
                        float sy = this.getHeight() > 0 ? this.getHeight() * 1.0f / d.getIntrinsicHeight() : 1;
                        Matrix matrix = new Matrix();
                        matrix.postScale(sx, sy);
                        Bitmap oriBitmap = RoundedProImageDrawable.drawableToBitmap(d);
                        // Makes a scaled, filtered copy of the layer's bitmap.
                        Bitmap destBitmap = Bitmap.createBitmap(oriBitmap, 0, 0,
                                oriBitmap.getWidth(), oriBitmap.getHeight(), matrix, true);
                        // Each sized layer gets the same shared drawable, and each setViewBitmap
                        // replaces the previous bitmap. If layers 0 and 1 are both sized, both
                        // slots end up showing layer 1's scaled bitmap.
                        rPivDrawable.setViewBitmap(destBitmap);
                        ld.setDrawable(i, rPivDrawable);
                    }
                }
                // ImageView receives the changed LayerDrawable itself, not rPivDrawable.
                super.setImageDrawable(ld);
            } else {
                // Null only during ImageView's constructor. Otherwise the existing drawable is
                // reused so its appearance settings are kept.
                if (rPivDrawable == null) {
                    rPivDrawable = new RoundedProImageDrawable(this,
                            RoundedProImageDrawable.drawableToBitmap(drawable));
                } else {
                    rPivDrawable.setViewBitmap(RoundedProImageDrawable.drawableToBitmap(drawable));
                }
                super.setImageDrawable(rPivDrawable);
            }
        }
    }

    // Loads the drawable here and sends it through the rounding path in setImageDrawable.
    public void setImageResource(int resId) {
        this.setImageDrawable(getResources().getDrawable(resId));
    }

    @Override
    public void setImageURI(Uri uri) {
        // ImageView resolves the URI first. Its current drawable is then re-wrapped as rounded,
        // and a null result is ignored by setImageDrawable.
        super.setImageURI(uri);
        this.setImageDrawable(getDrawable());
    }

    // Passed on as is. Only the sizing setters below convert units.
    public void setCircleView(boolean circleView) {
        rPivDrawable.setCircleView(circleView);
    }

    public void setBorderColor(int color) {
        rPivDrawable.setBorderColor(color);
    }

    // Takes dp, unlike the px values that init passes. At density 2, a width of 4 becomes 8 px.
    public void setBorderWidth(float width) {
        rPivDrawable.setBorderWidth(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width, getContext().getResources().getDisplayMetrics()));
    }

    // Also dp: a radius of 10 at density 3 becomes 30 px.
    public void setCornerRadius(float radius) {
        rPivDrawable.setCornerRadius(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, radius, getContext().getResources().getDisplayMetrics()));
    }

    public void enableBorder(boolean enableBorder) {
        rPivDrawable.enableBorder(enableBorder);
    }

    public boolean isEnableBorder() {
        return rPivDrawable.isEnableBorder();
    }

    // After a LayerDrawable, this is the scaled bitmap of the last sized layer.
    public Bitmap getViewBitmap() {
        return rPivDrawable.getViewBitmap();
    }

    public void showWatermark(boolean showWatermark) {
        rPivDrawable.showWatermark(showWatermark);
    }

    public boolean isShownWatermark() {
        return rPivDrawable.isShownWatermark();
    }

    public void setWatermarkTextColor(int color) {
        rPivDrawable.setWatermarkTextColor(color);
    }

    // Takes sp, so it follows the font scale: 14 at a scaled density of 3 becomes 42 px.
    public void setWatermarkTextSize(float size) {
        rPivDrawable.setWatermarkTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, size, getContext().getResources().getDisplayMetrics()));
    }

    // Expects one of the PIV_WATERMARK_TEXT_STYLE_ values.
    public void setWatermarkTextStyle(int style) {
        rPivDrawable.setWatermarkTextStyle(style);
    }

    public void setWatermarkText(String text) {
        rPivDrawable.setWatermarkText(text);
    }

    public String getWatermarkText() {
        return rPivDrawable.getWatermarkText();
    }

    // Expects one of the PIV_WATERMARK_POSITION_ values.
    public void setWatermarkPosition(int position) {
        rPivDrawable.setWatermarkPosition(position);
    }

    public int getWatermarkPosition() {
        return rPivDrawable.getWatermarkPosition();
    }

    // Equal limits pass, and only a maximum below the minimum throws. The message reads the
    // current values again through the getters.
    private void checkScaleLevel(float pMaxScale, float pMinScale) {
        if (pMaxScale < pMinScale) {
            throw new IllegalArgumentException("getMaxScale() is " + getMaxScale() + "f & getMinScale() is " + getMinScale() + "f.\n"
                    + "\tMaximum Zoom has to be less than Minimum Zoom. "
                    + "Call setMinScale() or setMaxScale() with a more appropriate value.\n"
                    + "\tMinimum Zoom default value is " + ProImageViewImpl.DEFAULT_MIN_SCALE + "f\n"
                    + "\tMaximum Zoom default value is " + ProImageViewImpl.DEFAULT_MAX_SCALE + "f");
        }
    }

}
