/*
 * Turns two-finger pinches into text-size changes on one attached TextView. Any touch with more
 * than one pointer is taken from the children, and onTouchEvent feeds it to a
 * ScaleGestureDetector. That detector's listener multiplies the text size by each step's scale
 * factor. Pinching has no visible effect until setZoomingTextView is called; the
 * GestureDetector.OnGestureListener callbacks all do nothing.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ZoomFrameLayout extends FrameLayout implements GestureDetector.OnGestureListener {

    protected ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener;
    protected ScaleGestureDetector scaleGestureDetector;
    /**
     * Running product of all scale factors, updated even when the text size change is skipped.
     */
    float absoluteScale = 1.0f;
    TextView zoomingTextView;

    private static final String logTag = ZoomFrameLayout.class.getSimpleName();

    public ZoomFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public ZoomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor calls this, so the detector exists before any touch reaches onTouchEvent.
     * onScaleBegin returns true so the detector goes on to deliver onScale.
     */
    public void init(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scaleFactor = detector.getScaleFactor();
                        scalingView(scaleFactor);
                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        return true;
                    }
                });
    }
    /**
     * A 20 px text with factor 1.1 becomes 22 px. Sizes of 8 px or less are not applied, so
     * shrinking stops near that floor.
     */
    void scalingView(double relScale) {
        absoluteScale *=  relScale;
        TextView textView = zoomingTextView;
        if (textView!=null) {
            double newTextSize = textView.getTextSize() * relScale;
            if (newTextSize > 8) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)newTextSize);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // 2本指のタッチは優先的にキャッチする。
        if (event.getPointerCount() > 1) {
            // Returning true takes the gesture from the children, so this view's onTouchEvent gets
            // the pointer events that follow.
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, but the return value comes from super.
        scaleGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public void setZoomingTextView(TextView view) {
        zoomingTextView = view;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }
}
