/*
 * Builds the fixtures the lib tests share: an activity that lays a view out at SIZE square and
 * runs its pending looper work, solid-colour bitmaps, a snapshot of what the view draws, its image
 * matrix values, and synthetic touch events. Gestures are made by calling touch in order: a down,
 * then moves or pointer changes, then an up. The clock in downTime and eventTime is static and
 * never reset, so timestamps keep rising across every touch in the JVM.
 */
package org.kk.piv.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Test helpers: an Activity that hosts the view at 200x200 px, solid bitmaps, drawn pixels, touches. */
final class Host {

    static final int SIZE = 200;
    /**
     * Time of the latest ACTION_DOWN; every later event of the gesture carries it.
     */
    private static long downTime;
    /**
     * Time of the latest event sent; each new event is placed relative to it.
     */
    private static long eventTime;

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static <T extends View> T attach(T view) {
        ((Activity) view.getContext()).setContentView(view, new ViewGroup.LayoutParams(SIZE, SIZE));
        // Runs the layout pass and whatever the view posted once attached, so its size and first
        // fit exist before a test reads them.
        ShadowLooper.idleMainLooper();
        return view;
    }

    static ProImageView attachWith(Bitmap image) {
        ProImageView view = new ProImageView(activity());
        view.setImageBitmap(image);
        return attach(view);
    }

    static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static Bitmap shown(View view) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        // The bitmap is SIZE square, matching the size attach gives the view.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static float[] matrix(ProImageView view) {
        float[] values = new float[9];
        // Values come in Matrix order, so callers index them with MSCALE_X, MTRANS_X and the other
        // Matrix constants.
        view.getImageMatrix().getValues(values);
        return values;
    }

    /** Runs the posted and delayed runnables: animations and flings. */
    static void settle() {
        // Advances the main looper's clock by five seconds and runs everything that falls due in
        // that span.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }

    /** One touch event, 100 ms after the last for a down and 20 ms otherwise; xy holds each pointer's x and y. */
    static void touch(View view, int action, float... xy) {
        if (action == MotionEvent.ACTION_DOWN) {
            // A down comes 100 ms after the later of the last event and the current uptime, so it
            // never predates an earlier event: with eventTime 1000 and uptime 500 the down is
            // stamped 1100.
            downTime = eventTime = Math.max(eventTime, SystemClock.uptimeMillis()) + 100;
        } else {
            eventTime += 20;
        }
        // xy is read in pairs and an odd trailing value is ignored; pointer ids run 0 to count-1,
        // so an action carrying pointer index 1 refers to the second pair.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags. The event goes to the view's own dispatch, so no parent gets to
        // intercept it.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    static void doubleTap(View view, float x, float y) {
        // Two taps at one point, each down 100 ms after the previous event and each up 20 ms after
        // its down; settle then lets any zoom the taps start finish.
        for (int i = 0; i < 2; i++) {
            touch(view, MotionEvent.ACTION_DOWN, x, y);
            touch(view, MotionEvent.ACTION_UP, x, y);
        }
        settle();
    }

    private Host() {
    }
}
