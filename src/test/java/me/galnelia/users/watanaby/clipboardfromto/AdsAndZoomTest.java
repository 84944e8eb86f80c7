/*
 * Tests that ad visibility follows the remove-ad state read at start, and that a two-finger pinch
 * scales editor text in both the main screen and the separate editor. pinch builds the gestures
 * from coords and merge and sends them straight to the zoom frame views. The paid case fills
 * BillingClient's static purchase list before start and empties it afterwards, so later tests
 * start unpaid.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Jobs J23 (ads and remove-ad) and J24 (text zoom). */
@RunWith(RobolectricTestRunner.class)
public class AdsAndZoomTest extends AppTestBase {
    View adContainer() {
        return main.findViewById(R.id.ad_container);
    }

    @Test
    public void unpaidUserSeesTheAdAreaAndRemoveAdEndsUnpaid() {
        start();
        // A state beginning with "N" is the unpaid one. The ad area is checked only after the main
        // looper has run a second of delayed work.
        assertTrue(Conf.getRemoveAdStateFromPreference(main).startsWith("N"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, adContainer().getVisibility());
        main.findViewById(R.id.hide_ad_button).performClick();
        assertEquals(View.GONE, adContainer().getVisibility());

        menu(R.id.menu_remove_ad);
        assertEquals("", Conf.getRemoveAdStateFromPreference(main));
    }

    @Test
    public void aPaidUserGetsNoAd() throws Exception {
        // The purchase names the remove_ad product. purchasesForTest is static, so the finally
        // block must empty it or every later test would start as paid.
        BillingClient.purchasesForTest.add(new Purchase(
                "{\"productIds\":[\"remove_ad\"],\"purchaseState\":1,\"purchaseToken\":\"t\"}", ""));
        try {
            start();
            assertTrue(Conf.getRemoveAdStateFromPreference(main).startsWith("Y"));
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertEquals(View.GONE, adContainer().getVisibility());
        } finally {
            BillingClient.purchasesForTest.clear();
        }
    }

    /**
     * Puts one finger down, then at step 0 a second finger, then moves both over the steps with
     * the span changing linearly, then lifts the second finger. Both fingers sit on y=150, placed
     * evenly around x=150, so the span is the distance between them. For fromSpan 100, toSpan 300
     * and 10 steps, step 5 gives span 200, with fingers at x=50 and x=250.
     */
    static void pinch(View view, float fromSpan, float toSpan, int steps) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        float cx = 150, cy = 150;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1,
                props, coords(cx - fromSpan / 2, cy), 0, 0, 1, 1, 0, 0, 0, 0));
        for (int s = 0; s <= steps; s++) {
            float span = fromSpan + (toSpan - fromSpan) * s / steps;
            // Shifting index 1 into the action marks the second pointer as the one going down.
            // Step 0 both adds it and sets the starting span.
            int action = s == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // Event times advance by 10 ms per step and stay below the final event's t+200 when
            // steps is small. With 60 steps they pass it.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * (s + 1), action, 2, props,
                    merge(coords(cx - span / 2, cy), coords(cx + span / 2, cy)), 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props,
                merge(coords(cx - toSpan / 2, cy), coords(cx + toSpan / 2, cy)), 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Returns a one-element array so that merge can join two single points into a two-pointer
     * event.
     */
    static MotionEvent.PointerCoords[] coords(float x, float y) {
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        c.pressure = 1;
        c.size = 1;
        return new MotionEvent.PointerCoords[] {c};
    }

    static MotionEvent.PointerCoords[] merge(MotionEvent.PointerCoords[] a, MotionEvent.PointerCoords[] b) {
        return new MotionEvent.PointerCoords[] {a[0], b[0]};
    }

    @Test
    public void pinchingZoomsTheEditorText() {
        start();
        float before = main.textEditView.getTextSize();
        pinch(main.zoomFrameLayout, 100, 300, 10);
        // Tripling the span, from 100 to 300, must grow the text by more than half.
        assertTrue(main.textEditView.getTextSize() > before * 1.5);

        TextEditorActivity editor = open(TextEditorActivity.class,
                new android.content.Intent(main, TextEditorActivity.class)).get();
        EditText text = editor.findViewById(R.id.textedit_view);
        before = text.getTextSize();
        pinch(editor.findViewById(R.id.editor_zoom_frame_layout), 300, 180, 60);
        // Going from 300 to 180 is a factor of 0.6. The editor's text must land within 5% of its
        // old size times 0.6, so its zoom tracks the span ratio.
        assertEquals(before * 0.6, text.getTextSize(), before * 0.05);
    }
}
