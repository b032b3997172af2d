/*
 * Declares the appearance settings of an image view: circle shape, border switch, color and width,
 * corner radius, and a watermark text with color, size, style and position, plus reads of the
 * scale type and the displayed bitmap.
 */
package org.kk.piv.lib;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface IRoundedProImageView {

    public ImageView.ScaleType getScaleType();

    public void setCircleView(boolean circleView);

    public void setBorderColor(int color);

    public void setBorderWidth(float width);

    public void setCornerRadius(float radius);

    public void enableBorder(boolean enableBorder);

    public boolean isEnableBorder();

    public Bitmap getViewBitmap();

    public void showWatermark(boolean showWatermark);

    public boolean isShownWatermark();

    public void setWatermarkTextColor(int color);

    public void setWatermarkTextSize(float size);

    public void setWatermarkTextStyle(int style);

    public void setWatermarkText(String text);

    public String getWatermarkText();

    public void setWatermarkPosition(int position);

    public int getWatermarkPosition();
}
