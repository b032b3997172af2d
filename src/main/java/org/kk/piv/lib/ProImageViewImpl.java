/*
 * Drives pinch zoom, drag, fling and double-tap zoom for a ProImageView by keeping its own Matrix
 * and pushing it into the view with setImageMatrix after each change. Touches reach onTouch, which
 * feeds both gesture detectors and then handles single-finger drags. Pinches arrive in onScale,
 * flings run through FlingRunnable, and double taps and releases past the limits run through
 * AnimatedScaleRunnable, which reposts itself about every 16 ms. Each matrix change is followed by
 * checkMatrixBounds, which centres or clamps the image and records which horizontal edge is
 * showing so a ViewPager parent can take over swipes. The fit scale and the scale limits are only
 * set once the caller has called addGlobalLayoutListener and a layout pass has run.
 */
package org.kk.piv.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView.ScaleType;
import android.widget.Scroller;

public class ProImageViewImpl implements IProImageView, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener,
		ViewTreeObserver.OnGlobalLayoutListener {
	public final static float DEFAULT_MIN_SCALE = 1.0f;
	public final static float DEFAULT_MAX_SCALE = 2.0f;
	private float mMaxScale = DEFAULT_MAX_SCALE;
	private float mMinScale = DEFAULT_MIN_SCALE;
	/**
	 * Set in viewOnLoad to the smaller of the view/drawable ratios. It stays 1 until then, so a
	 * min or max set before layout is multiplied by 1 at the call and by the real fit scale in
	 * viewOnLoad.
	 */
	private float initScale = DEFAULT_MIN_SCALE;//let width or height to fill-space,keep proportion
	/**
	 * Scaling is off by default. Drags and flings also test this flag, so with it off the image
	 * cannot be moved at all.
	 */
	private boolean isEnableScale = false;
	private boolean isEnableTranslate = true;
	private float mLastMotionX = 0;
	private float mLastMotionY = 0;
	private ProImageView proImageView;
	private ScaleGestureDetector scaleGestureDetector;
	private GestureDetector gestureDetector;
	private FlingRunnable mFlingRunnable;
	private OnViewSingleTapListener onViewSingleTapListener;
	private Matrix mMatrix = new Matrix();
	private ScaleType mScaleType = ScaleType.FIT_CENTER;
	/**
	 * Integer division gives 16 ms, the delay between animation frames.
	 */
	private static final int SIXTY_FPS_INTERVAL = 1000 / 60;
	/**
	 * True while a double-tap animation runs. It makes onTouch skip drags and onDoubleTap refuse
	 * new taps, and only AnimatedScaleRunnable's final step clears it.
	 */
	private boolean isAutoScaling = false;
	/**
	 * Written by checkMatrixBounds and read on ACTION_MOVE to decide whether the parent pager may
	 * intercept.
	 */
	private int mScrollEdge = EDGE_BOTH;
	/**
	 * Set once a pinch has changed the matrix, so ACTION_UP only snaps back after a real pinch.
	 */
	private boolean isGestureScaling = false;
	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;


	/**
	 * Only the touch listener is wired here. The initial matrix needs a later
	 * addGlobalLayoutListener call.
	 */
	public ProImageViewImpl(ProImageView proImageView, ScaleType scaleType) {
		this.proImageView = proImageView;
		mScaleType = scaleType;
		initPiv();
	}

	private void initPiv() {
		proImageView.setOnTouchListener(this);
		scaleGestureDetector = new ScaleGestureDetector(proImageView.getContext(), this);
		gestureDetector = new GestureDetector(proImageView.getContext(), new PIVSimpleOnGestureListener());
		// The view is forced to MATRIX because ImageView uses the image matrix only in that mode.
		// The requested scale type is kept in mScaleType and applied by viewOnLoad.
		proImageView.setDrawingCacheEnabled(true);
		if (!proImageView.getScaleType().equals(ScaleType.MATRIX))
			proImageView.setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void enableScale(boolean flag) {
		isEnableScale = flag;
	}

	@Override
	public boolean isEnableScale() {
		return isEnableScale;
	}

	@Override
	public void enableTranslate(boolean flag) {
		isEnableTranslate = flag;
	}

	@Override
	public boolean isEnableTranslate() {
		return isEnableTranslate;
	}

	@Override
	public float getScale() {
		// Only the x scale is read, so under FIT_XY, where x and y differ, the reported scale is
		// the horizontal one.
		float[] values = new float[9];
		mMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Override
	public float getMaxScale() {
		return mMaxScale;
	}

	@Override
	public float getMinScale() {
		return mMinScale;
	}

	@Override
	public void setMaxScale(float maxScale) {
		// The stored limit is relative to the fit scale. For example, with initScale 0.5,
		// setMaxScale(2) stores 1.0, and getMaxScale returns that product rather than the
		// argument.
		mMaxScale = maxScale * initScale;
	}

	@Override
	public void setMinScale(float minScale) {
		mMinScale = minScale * initScale;
	}

	@Override
	public void setOnViewSingleTapListener(OnViewSingleTapListener listener) {
		onViewSingleTapListener = listener;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Returning false leaves the factor unconsumed, so ScaleGestureDetector keeps measuring
		// from the earlier span.
		if (proImageView != null && proImageView.getDrawable() != null && isEnableScale()) {
			float scale = detector.getScaleFactor();
			float currentScale = getScale();
			// Both limits are padded past the stored min and max so a pinch can overshoot;
			// ACTION_UP then animates back. With initScale 2 the stored max is 4 and min 2, so
			// tempMax is 4 * 2 = 8 and tempMin is 2 / 2 = 1.
			float tempMax = getMaxScale() * 2;
			float tempMin = getMinScale() / 2;

			// Works only when the pinch moves toward a limit not yet passed. For example, at 7.5
			// with tempMax 8, a factor of 1.1 would give 8.25, so it is cut to 8 / 7.5, about
			// 1.067.
			if (((currentScale < tempMax && scale > 1.0f)) || ((currentScale > tempMin && scale < 1.0f))) {
				isGestureScaling = true;
				if (currentScale * scale > tempMax)
					scale = tempMax / currentScale;
				if (currentScale * scale < tempMin)
					scale = tempMin / currentScale;
				if (isEnableTranslate()) {
					mMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());

				} else {
					// Without translation the pivot is the view centre, so the finger position
					// cannot pan the image.
					mMatrix.postScale(scale, scale, proImageView.getWidth() / 2, proImageView.getHeight() / 2);
				}
				checkMatrixBounds();
				proImageView.setImageMatrix(mMatrix);
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return isEnableScale();
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		scaleGestureDetector.onTouchEvent(event);
		// Both detectors still see the events, but drags are dropped while the animation owns the
		// matrix.
		if (isAutoScaling)
			return true;
		if (event.getPointerCount() > 1) {
			// Follows a finger that stays down, so a drag after a pinch goes on from where it is.
			int stays = event.getActionIndex() == 0 ? 1 : 0;
			mLastMotionX = event.getX(stays);
			mLastMotionY = event.getY(stays);
			return true;
		}
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_UP:
				if (isEnableScale()) {
					// At most one of these two checks posts an animation, because the first one
					// clears isGestureScaling. The animation runs about the view centre and does
					// not set isAutoScaling.
					if (isGestureScaling && getScale() <= getMinScale()) {
						isGestureScaling = false;
						proImageView.post(new AnimatedScaleRunnable(getScale(), getMinScale(), proImageView.getWidth() / 2, proImageView.getHeight() / 2));
					}
					if (isGestureScaling && getScale() >= getMaxScale()) {
						isGestureScaling = false;
						proImageView.post(new AnimatedScaleRunnable(getScale(), getMaxScale(), proImageView.getWidth() / 2, proImageView.getHeight() / 2));
					}
				}
				break;
			case MotionEvent.ACTION_DOWN:
				// Drag handling needs both scaling and translation enabled.
				if (isEnableScale() && isEnableTranslate()) {
					mLastMotionX = event.getX();
					mLastMotionY = event.getY();
					// A new touch stops any running fling so it does not fight the drag.
					if (mFlingRunnable != null) {
						mFlingRunnable.cancelFling();
						mFlingRunnable = null;
					}

					RectF rect = getMatrixRectF();
					ViewParent viewParent = proImageView.getParent();
					if (viewParent != null) {
						// When the image overflows the view on either axis, the pager is told not
						// to intercept, so the drag pans the image instead of turning the page.
						if (rect.width() > proImageView.getWidth() || rect.height() > proImageView.getHeight()) {
							if (viewParent instanceof ViewPager) {
								viewParent.requestDisallowInterceptTouchEvent(true);
							}
						}
					}

				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (isEnableScale() && isEnableTranslate()) {
					float x = event.getX();
					float y = event.getY();
					// Deltas are taken from the previous event, and the stored point is then moved
					// to this event.
					float deltaX = x - mLastMotionX;
					float deltaY = y - mLastMotionY;
					RectF rect = getMatrixRectF();
					ViewParent viewParent = proImageView.getParent();
					if (viewParent != null) {
						if (rect.width() > proImageView.getWidth() || rect.height() > proImageView.getHeight()) {
							if (viewParent instanceof ViewPager) {
								// let the pager take over when the image is already at the edge in the drag direction
								if (mScrollEdge == EDGE_BOTH
										|| (mScrollEdge == EDGE_LEFT && deltaX >= 1f)
										|| (mScrollEdge == EDGE_RIGHT && deltaX <= -1f))
									viewParent.requestDisallowInterceptTouchEvent(false);
								else
									viewParent.requestDisallowInterceptTouchEvent(true);

							}
						}
					}
					mLastMotionX = x;
					mLastMotionY = y;
					// After the move, checkMatrixBounds re-centres any axis where the image fits,
					// which cancels the drag along that axis.
					mMatrix.postTranslate(deltaX, deltaY);
					checkMatrixBounds();
					proImageView.setImageMatrix(mMatrix);
				}
				break;
		}
		return true;
	}

	/**
	 * Called when the view is resized
	 */
	@Override
	public void onGlobalLayout() {
		if (proImageView != null) {

			final Drawable d = proImageView.getDrawable();
			// With no drawable the listener stays registered, so the fit is tried again on the
			// next layout.
			if (d == null) {
				return;
			}
			int vWidth = proImageView.getWidth();
			int vHeight = proImageView.getHeight();
			int dWidth = d.getIntrinsicWidth();
			int dHeight = d.getIntrinsicHeight();
			ViewTreeObserver observer = proImageView.getViewTreeObserver();
			if (observer != null) {
				// Removing the listener first makes the initial fit run once per
				// addGlobalLayoutListener call.
				observer.removeGlobalOnLayoutListener(ProImageViewImpl.this);
			}
			viewOnLoad(vWidth, vHeight, dWidth, dHeight);
		}
	}

	private void viewOnLoad(int vWidth, int vHeight, int dWidth, int dHeight) {
		if (!proImageView.getScaleType().equals(ScaleType.MATRIX))
			proImageView.setScaleType(ScaleType.MATRIX);
		// This offset centres the image at its own size, using integer halves. For a 1080 px view
		// and a 500 px drawable it gives 540 - 250 = 290.
		final int left = (vWidth / 2 - dWidth / 2);
		final int top = (vHeight / 2 - dHeight / 2);
		final float widthScale = vWidth * 1f / dWidth;
		final float heightScale = vHeight * 1f / dHeight;
		// For a 1080x1920 view and a 500x1000 drawable, widthScale is 2.16 and heightScale is
		// 1.92, so initScale is 1.92.
		initScale = Math.min(widthScale, heightScale);
		// The limits are multiplied by the fit scale, so the defaults 1 and 2 become 1.92 and 3.84
		// in the example above.
		setMinScale(getMinScale());
		setMaxScale(getMaxScale());
		switch (mScaleType) {
			case CENTER:
				// As ImageView's CENTER, the image keeps its own size.
				break;
			case CENTER_CROP:
				float cropScale;
				// The larger ratio fills both dimensions and crops the overflow. Scaled about the
				// image's centre, which the offset below then moves to the view's centre.
				cropScale = Math.max(widthScale, heightScale);
				mMatrix.postScale(cropScale, cropScale, dWidth / 2, dHeight / 2);
				break;
			// Whatever pivot is used, checkMatrixBounds then centres every axis that is no larger
			// than the view.
			case FIT_XY:
				mMatrix.postScale(widthScale, heightScale, vWidth / 2, vHeight / 2);
				break;
			// The default branch covers FIT_CENTER and every type not named above.
			default:
				mMatrix.postScale(initScale, initScale, vWidth / 2, vHeight / 2);
				break;
		}
		// Applied after the scale in every case. For CENTER this alone sets the final position.
		mMatrix.postTranslate(left, top);
		checkMatrixBounds();
		proImageView.setImageMatrix(mMatrix);
	}

	/**
	 * Must be called by the owner, once the view is laid out with a drawable set, to run the
	 * initial fit.
	 */
	public void addGlobalLayoutListener() {
		if (proImageView != null) {
			ViewTreeObserver observer = proImageView.getViewTreeObserver();
			if (observer != null)
				observer.addOnGlobalLayoutListener(this);
		}
	}

	/**
	 * After this the view reference is null, and AnimatedScaleRunnable stops at its next frame.
	 */
	public void cleanup() {
		if (proImageView == null) {
			return;
		}
		proImageView.setOnTouchListener(null);
		if (mFlingRunnable != null) {
			mFlingRunnable.cancelFling();
			mFlingRunnable = null;
		}
		onViewSingleTapListener = null;
		proImageView = null;
	}

	public class PIVSimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Flings that involve a second finger are ignored, so the end of a pinch does not
			// start a fling.
			if (MotionEventCompat.getPointerCount(e1) > 1 || MotionEventCompat.getPointerCount(e2) > 1) {
				return false;
			}
			if (isEnableScale() && isEnableTranslate()) {
				mFlingRunnable = new FlingRunnable(proImageView.getContext());
				// Velocities are negated because the Scroller tracks a scroll offset (-rect.left),
				// which grows as the image moves left.
				mFlingRunnable.fling(proImageView.getWidth(), proImageView.getHeight(), (int) -velocityX, (int) -velocityY);
				proImageView.post(mFlingRunnable);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (onViewSingleTapListener != null) {
				onViewSingleTapListener.onViewSingleTap(proImageView, e.getX(), e.getY());
			}
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (proImageView == null || proImageView.getDrawable() == null) {
				return false;
			}
			if (!isEnableScale() || isAutoScaling) {
				return false;
			}
			// Equal or inverted limits leave nothing to toggle between.
			if (getMaxScale() == getMinScale() || getMaxScale() < getMinScale()) {
				return false;
			}
			float x = e.getX();
			float y = e.getY();
			float curScale = getScale();

			// Every scale below the max zooms in to the max, and at or above the max zooms out to
			// the min. The pivot is the tap point when translation is on, and the view centre
			// otherwise.
			if (curScale <= initScale) {
				isAutoScaling = true;
				if (isEnableTranslate()) {
					proImageView.postDelayed(new AnimatedScaleRunnable(curScale, mMaxScale, x, y), SIXTY_FPS_INTERVAL);
				} else {
					proImageView.postDelayed(new AnimatedScaleRunnable(curScale, mMaxScale, proImageView.getWidth() / 2, proImageView.getHeight() / 2), SIXTY_FPS_INTERVAL);
				}
			} else if (curScale > initScale && curScale < mMaxScale) {
				isAutoScaling = true;
				if (isEnableTranslate()) {
					proImageView.postDelayed(new AnimatedScaleRunnable(curScale, mMaxScale, x, y), SIXTY_FPS_INTERVAL);
				} else {
					proImageView.postDelayed(new AnimatedScaleRunnable(curScale, mMaxScale, proImageView.getWidth() / 2, proImageView.getHeight() / 2), SIXTY_FPS_INTERVAL);
				}
			} else if (curScale >= mMaxScale) {
				isAutoScaling = true;
				if (isEnableTranslate()) {
					proImageView.postDelayed(new AnimatedScaleRunnable(curScale, mMinScale, x, y), SIXTY_FPS_INTERVAL);
				} else {
					proImageView.postDelayed(new AnimatedScaleRunnable(curScale, mMinScale, proImageView.getWidth() / 2, proImageView.getHeight() / 2), SIXTY_FPS_INTERVAL);
				}
			}
			return true;
		}
	}

	private class AnimatedScaleRunnable implements Runnable {
		final float fromScale;
		final float toScale;
		final float x;
		final float y;
		// Stays 1 when both scales are equal, so the matrix is left as it is.
		float postScale = 1;

		public AnimatedScaleRunnable(float _fromScale, float _toScale,
									 float _x, float _y) {
			fromScale = _fromScale;
			toScale = _toScale;
			x = _x;
			y = _y;

			// Each frame multiplies the scale by 7 percent. Going from 1.92 to 3.84 needs 1.07^n ≥
			// 2, which takes 11 frames, about 176 ms.
			if (fromScale < toScale) {
				postScale = 1.07f;
			}
			if (fromScale > toScale) {
				postScale = 0.93f;
			}

		}

		@Override
		public void run() {
			// Stops once cleanup has released the view.
			if (proImageView == null) {
				return;
			}
			// checkMatrixBounds only shifts the image, so the scale grows by exactly postScale
			// each frame.
			mMatrix.postScale(postScale, postScale, x, y);
			checkMatrixBounds();
			proImageView.setImageMatrix(mMatrix);
			final float currentScale = getScale();

			if ((fromScale < toScale && currentScale < toScale) ||
					(fromScale > toScale && currentScale > toScale)) {
				proImageView.postDelayed(this, SIXTY_FPS_INTERVAL);
			} else {
				// We've scaled past our toScale...
				final float delta = toScale / currentScale;
				mMatrix.postScale(delta, delta, x, y);
				checkMatrixBounds();
				proImageView.setImageMatrix(mMatrix);
				isAutoScaling = false;
			}
		}
	}

	private class FlingRunnable implements Runnable {

		private Scroller mScroller;
		private int mCurrentX, mCurrentY;

		public FlingRunnable(Context context) {
			mScroller = new Scroller(context);
		}

		public void cancelFling() {
			if (mScroller != null) {
				mScroller.forceFinished(true);
			}
		}

		/**
		 * Uses scroll-offset coordinates. With rect.left at -200, a rect width of 1500 and a view
		 * width of 1080, the start is 200 and the range is 0 to 420.
		 */
		public void fling(int viewWidth, int viewHeight, int velocityX,
						  int velocityY) {
			final RectF rect = getMatrixRectF();
			if (rect == null) {
				return;
			}
			final int startX = Math.round(-rect.left);
			final int minX, maxX, minY, maxY;
			if (rect.width() > viewWidth) {
				minX = 0;
				maxX = Math.round(rect.width() - viewWidth);
			} else {
				// An axis that fits inside the view is pinned to its start, so the fling moves
				// only along overflowing axes.
				minX = maxX = startX;
			}
			final int startY = Math.round(-rect.top);
			if (rect.height() > viewHeight) {
				minY = 0;
				maxY = Math.round(rect.height() - viewHeight);
			} else {
				minY = maxY = startY;
			}
			mCurrentX = startX;
			mCurrentY = startY;
			// No fling is started when the image fits on both axes. The new Scroller then already
			// reports finished, so run() returns at once.
			if (minX != maxX || minY != maxY) {
				mScroller.fling(startX, startY, velocityX, velocityY, minX,
						maxX, minY, maxY);
			}
		}

		@Override
		public void run() {
			if (mScroller.isFinished()) {
				return;
			}
			// computeScrollOffset turns false once the fling ends, which breaks the repost chain.
			if (mScroller.computeScrollOffset()) {
				final int newX = mScroller.getCurrX();
				final int newY = mScroller.getCurrY();

				// The old offset minus the new one turns the growing scroll offset into a leftward
				// or upward image move.
				mMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
				checkMatrixBounds();
				proImageView.setImageMatrix(mMatrix);

				mCurrentX = newX;
				mCurrentY = newY;
				proImageView.postDelayed(this, SIXTY_FPS_INTERVAL);
			}
		}
	}

	/**
	 * Maps the drawable's intrinsic bounds through the matrix to get the image's on-screen
	 * rectangle. It returns an empty rectangle when there is no view or drawable.
	 */
	private RectF getMatrixRectF() {
		RectF rect = new RectF();
		if (proImageView == null || proImageView.getDrawable() == null) {
			return rect;
		}
		Drawable d = proImageView.getDrawable();
		rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		return rect;
	}

	/**
	 * Only shifts the matrix, so callers must still call setImageMatrix. An axis that fits is
	 * centred; for a 1920 px view height, a 1000 px image height and a top of 50, deltaY is 460 -
	 * 50 = 410. A larger axis with a gap is pulled flush to that side. EDGE_LEFT or EDGE_RIGHT
	 * then means the image sits at that edge, and EDGE_NONE means both horizontal edges lie
	 * outside the view.
	 */
	private void checkMatrixBounds() {
		if (proImageView == null || proImageView.getDrawable() == null) {
			return;
		}
		float deltaX = 0;
		float deltaY = 0;
		final int viewWidth = proImageView.getWidth();
		final int viewHeight = proImageView.getHeight();
		final RectF rect = getMatrixRectF();
		final float imageHeight = rect.height();
		final float imageWidth = rect.width();
		if (imageHeight <= viewHeight) {
			deltaY = (viewHeight - imageHeight) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}

		if (imageWidth <= viewWidth) {
			deltaX = (viewWidth - imageWidth) / 2 - rect.left;
			mScrollEdge = EDGE_BOTH;
		} else if (rect.left > 0) {
			mScrollEdge = EDGE_LEFT;
			deltaX = -rect.left;
		} else if (rect.right < viewWidth) {
			deltaX = viewWidth - rect.right;
			mScrollEdge = EDGE_RIGHT;
		} else {
			mScrollEdge = EDGE_NONE;
		}
		mMatrix.postTranslate(deltaX, deltaY);

	}

	/**
	 * Receives the view and the tap position in view pixels.
	 */
	public interface OnViewSingleTapListener {
		void onViewSingleTap(View view, float x, float y);
	}
}
