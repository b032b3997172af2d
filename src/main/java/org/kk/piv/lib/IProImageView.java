/*
 * Declares the zoom and pan controls of an image view: switches for scaling and translating, the
 * current scale with its upper and lower limits, and a single-tap listener.
 */
package org.kk.piv.lib;

public interface IProImageView {

    public void enableScale(boolean enableScale);

    public boolean isEnableScale();

    public void enableTranslate(boolean enableTranslate);

    public boolean isEnableTranslate();

    public float getScale();

    public float getMaxScale();

    public float getMinScale();

    public void setMaxScale(float scale);

    public void setMinScale(float scale);

    public void setOnViewSingleTapListener(ProImageViewImpl.OnViewSingleTapListener listener);

}
