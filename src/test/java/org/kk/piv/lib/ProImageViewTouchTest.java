/*
 * Sends synthetic touch sequences built with Host.touch to ProImageView and checks its scale and
 * image matrix afterwards. Covered are pinch overshoot and snap-back, double-tap zoom, drags and
 * flings held inside the view's edges, handing the drag back to a parent ViewPager, single-tap
 * reports, and stopping on detach. Each gesture is a down, moves and pointer changes, then an up,
 * and settle runs queued animations before values are read.
 */
package org.kk.piv.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.kk.piv.lib.Host.activity;
import static org.kk.piv.lib.Host.attach;
import static org.kk.piv.lib.Host.attachWith;
import static org.kk.piv.lib.Host.doubleTap;
import static org.kk.piv.lib.Host.matrix;
import static org.kk.piv.lib.Host.settle;
import static org.kk.piv.lib.Host.solid;
import static org.kk.piv.lib.Host.touch;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pinch, double tap, drag, fling, the ViewPager hand-off, single tap and detach, driven by touch events. */
@RunWith(RobolectricTestRunner.class)
public class ProImageViewTouchTest {

    /**
     * The second pointer's down and up: the pointer index 1 shifted into the index bits addresses
     * the second xy pair Host passes.
     */
    private static final int POINTER_1_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int POINTER_1_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /** A 200x200 image fills the view at scale 1: minimum 1, maximum 2. */
    private static ProImageView zoomable() {
        ProImageView view = attachWith(solid(200, 200, Color.RED));
        view.enableScale(true);
        view.enableTranslate(true);
        return view;
    }

    /** Two fingers on the view's middle row, spread from a span of 640 to 640 * factor, then lifted. */
    private static float pinch(ProImageView view, float factor) {
        // The fingers start on row 100 at x -200 and 400, midpoint 100, so spreading them around x
        // 100 keeps the pinch centred on the view.
        touch(view, MotionEvent.ACTION_DOWN, -200, 100);
        touch(view, POINTER_1_DOWN, -200, 100, 400, 100);
        touch(view, MotionEvent.ACTION_MOVE, -220, 100, 420, 100); // past the span slop: the pinch begins
        // Half the target span on either side of x 100: factor 3 gives 960, so the fingers move to
        // -860 and 1060.
        float half = 640 * factor / 2;
        touch(view, MotionEvent.ACTION_MOVE, 100 - half, 100, 100 + half, 100);
        // Read before the fingers lift, while any scale past a limit is still held.
        float pinched = view.getScale();
        touch(view, POINTER_1_UP, 100 - half, 100, 100 + half, 100);
        touch(view, MotionEvent.ACTION_UP, 100 - half, 100);
        // Lets the snap-back animation started on release run to its end.
        settle();
        return pinched;
    }

    @Test
    public void pinchOvershootsTheLimitsAndSnapsBackOnRelease() {
        ProImageView view = zoomable();
        // From 1, spreading 3x reaches 3, past the maximum 2, then settles back to 2.
        assertEquals(3f, pinch(view, 3), 0.01f);
        assertEquals(2f, view.getScale(), 0.001f);
        // From 2, a third reaches about 0.67, below the minimum 1, and returns to 1.
        assertEquals(0.67f, pinch(view, 1 / 3f), 0.01f);
        assertEquals(1f, view.getScale(), 0.001f);
        pinch(view, 2); // ends exactly on the maximum
        assertEquals(2f, view.getScale(), 0f);

        ProImageView small = attachWith(solid(100, 100, Color.RED)); // fitted at 2: minimum 2, maximum 4
        small.enableScale(true);
        // From the fitted 2, spreading 3x reaches 6, then settles on the maximum 4.
        assertEquals(6f, pinch(small, 3), 0.01f);
        assertEquals(4f, small.getScale(), 0.001f);
    }

    @Test
    public void doubleTapZoomsToTheMaximumAndBackToTheMinimum() {
        ProImageView view = zoomable();
        // The first double tap zooms to the maximum, the second returns to the minimum.
        doubleTap(view, 100, 100);
        assertEquals(2f, view.getScale(), 0.001f);
        doubleTap(view, 100, 100);
        assertEquals(1f, view.getScale(), 0.001f);
    }

    @Test
    public void dragAndFlingStayInsideTheView() {
        ProImageView view = zoomable();
        doubleTap(view, 100, 100); // 400x400, left edge at -100
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // A 30 px drag right moves the translation from -100 to -70.
        touch(view, MotionEvent.ACTION_MOVE, 130, 100);
        assertEquals(-70f, matrix(view)[Matrix.MTRANS_X], 0.001f);
        // A further 100 px would put the left edge at +30, so it is held at 0.
        touch(view, MotionEvent.ACTION_MOVE, 230, 100);
        assertEquals("left edge held at the view's", 0f, matrix(view)[Matrix.MTRANS_X], 0.001f);
        touch(view, MotionEvent.ACTION_UP, 230, 100);

        // A drag left in 30 px steps ends in a fling; it must stop at -200, where the 400px
        // image's right edge meets the view's 200.
        touch(view, MotionEvent.ACTION_DOWN, 150, 100);
        touch(view, MotionEvent.ACTION_MOVE, 120, 100);
        touch(view, MotionEvent.ACTION_MOVE, 90, 100);
        touch(view, MotionEvent.ACTION_UP, 60, 100);
        settle();
        assertEquals("right edge held at the view's", -200f, matrix(view)[Matrix.MTRANS_X], 0.001f);

        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // A 100 px drag up moves the top from -100 to -200, leaving the bottom edge at the view's.
        touch(view, MotionEvent.ACTION_MOVE, 100, 0);
        touch(view, MotionEvent.ACTION_UP, 100, 0);
        settle(); // at the bottom right corner
        touch(view, MotionEvent.ACTION_DOWN, 100, 100); // a two-finger flick toward the top left
        touch(view, POINTER_1_DOWN, 100, 100, 120, 100);
        touch(view, MotionEvent.ACTION_MOVE, 130, 130, 150, 130);
        touch(view, MotionEvent.ACTION_MOVE, 160, 160, 180, 160);
        touch(view, POINTER_1_UP, 160, 160, 180, 160);
        touch(view, MotionEvent.ACTION_UP, 160, 160);
        settle();
        assertEquals("flung back to the left edge", 0f, matrix(view)[Matrix.MTRANS_X], 0.001f);

        ProImageView pinched = zoomable();
        touch(pinched, MotionEvent.ACTION_DOWN, -200, 100);
        touch(pinched, POINTER_1_DOWN, -200, 100, 400, 100);
        touch(pinched, MotionEvent.ACTION_MOVE, -220, 100, 420, 100);
        touch(pinched, MotionEvent.ACTION_MOVE, -380, 100, 580, 100); // scale 1.5, left edge at -50
        touch(pinched, POINTER_1_UP, -380, 100, 580, 100);
        touch(pinched, MotionEvent.ACTION_MOVE, -370, 100); // the finger left on drags on
        // The remaining finger moved 10 px right, taking the left edge from -50 to -40.
        assertEquals(-40f, matrix(pinched)[Matrix.MTRANS_X], 0.01f);
    }

    @Test
    public void viewPagerGetsTheDragBackAtTheImageEdge() {
        Context context = activity();
        ProImageView view = new ProImageView(context);
        view.setImageBitmap(solid(200, 200, Color.RED));
        view.enableScale(true);
        view.enableTranslate(true);
        // Records each disallow value the view sends up so the hand-off can be read after each
        // event.
        RecordingPager pager = new RecordingPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public boolean isViewFromObject(View page, Object object) {
                return page == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The view is the pager's only page.
                container.addView(view);
                return view;
            }
        });
        attach(pager);
        // Zooms to 400x400 with the left edge at -100.
        doubleTap(view, 100, 100);

        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // On down the view asks the pager not to intercept.
        assertEquals(Boolean.TRUE, pager.disallowIntercept);
        // A 120 px drag would take the edge from -100 to +20, so it stops at 0.
        touch(view, MotionEvent.ACTION_MOVE, 220, 100); // the image's left edge is pulled to the view's
        assertEquals(Boolean.TRUE, pager.disallowIntercept);
        // With the edge already at the view's, a further drag right has nothing left to move, and
        // the view lets the pager intercept again.
        touch(view, MotionEvent.ACTION_MOVE, 240, 100);
        assertEquals(Boolean.FALSE, pager.disallowIntercept);
    }

    @Test
    public void singleTapReportsTheViewAndWhere() {
        ProImageView view = zoomable();
        Object[] tap = new Object[3];
        view.setOnViewSingleTapListener((v, x, y) -> {
            tap[0] = v;
            tap[1] = x;
            tap[2] = y;
        });
        // A lone down and up, with no settle: the listener must already have run with the view and
        // the touch point.
        touch(view, MotionEvent.ACTION_DOWN, 30, 40);
        touch(view, MotionEvent.ACTION_UP, 30, 40);
        assertSame(view, tap[0]);
        assertEquals(30f, tap[1]);
        assertEquals(40f, tap[2]);
    }

    @Test
    public void leavingTheWindowStopsTheFlingAndTheTouchHandling() {
        ProImageView view = zoomable();
        doubleTap(view, 100, 100);
        // A leftward drag whose release starts a fling.
        touch(view, MotionEvent.ACTION_DOWN, 150, 100);
        touch(view, MotionEvent.ACTION_MOVE, 120, 100);
        touch(view, MotionEvent.ACTION_UP, 90, 100);
        // The translation as the fling begins.
        float[] flingStart = matrix(view);
        ((ViewGroup) view.getParent()).removeView(view);
        // Once detached, running the queued work must not move the image further.
        settle();
        assertEquals(flingStart[Matrix.MTRANS_X], matrix(view)[Matrix.MTRANS_X], 0f);
        // A double tap on the detached view leaves the scale at 2, so its touch handling no longer
        // zooms.
        doubleTap(view, 100, 100);
        assertEquals(2f, view.getScale(), 0f);

        ProImageView zooming = zoomable();
        // Two quick taps, with no settle, so the zoom is only queued when the view is removed.
        for (int i = 0; i < 2; i++) {
            touch(zooming, MotionEvent.ACTION_DOWN, 100, 100);
            touch(zooming, MotionEvent.ACTION_UP, 100, 100);
        }
        ((ViewGroup) zooming.getParent()).removeView(zooming); // while the double-tap zoom is posted
        settle();
        // The queued zoom never ran, so the scale stays at the minimum 1.
        assertEquals(1f, zooming.getScale(), 0f);
    }

    /**
     * A ViewPager that records the last value passed to requestDisallowInterceptTouchEvent and
     * still forwards it.
     */
    private static class RecordingPager extends ViewPager {
        /**
         * Null until the view first asks, then the latest value sent.
         */
        Boolean disallowIntercept;

        RecordingPager(Context context) {
            super(context);
        }

        @Override
        public void requestDisallowInterceptTouchEvent(boolean disallow) {
            disallowIntercept = disallow;
            super.requestDisallowInterceptTouchEvent(disallow);
        }
    }
}
