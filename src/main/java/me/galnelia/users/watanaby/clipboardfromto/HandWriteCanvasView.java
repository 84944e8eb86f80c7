/*
 * Records finger strokes as paths, each with the pen colour and width it was started with. It
 * repaints all of them on every draw, over either a loaded background image or white. Each onDraw
 * paints the same content twice: to the screen and to an off-screen ARGB bitmap. saveBitmap
 * compresses that off-screen bitmap to JPEG, so the file matches the last completed draw. Touch
 * events build the current path, undo drops the newest path, and clear removes paths and
 * background together.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

//----------------------------------------------------------------------------------------------
public class HandWriteCanvasView extends View implements View.OnTouchListener {
    //----------------------
    private static final String logTag = "QESS-HandWriteCanvas";
    //----------------------

    //----------------------
    private static final float TOUCH_TOLERANCE = 4;
    //----------------------

    //----------------------
    //--------------------------------------------------
    private Canvas canvasForBitmap;

    //--------------------------------------------------
    private Bitmap loadedBitmap = null;
    /**
     * drawingBitmap is created on the first draw or clear, with the view's size at that moment. It
     * is never resized afterward. loadedBitmap is the optional background decoded from a file.
     */
    private Bitmap drawingBitmap = null;

    //--------------------------------------------------
    private float mX;
    private float mY;
    private Path path;
    /**
     * Newest stroke last. Undo removes from the end, and onDraw replays the list in order.
     */
    private ArrayList<PathAndPen> pathAndPenHistory = new ArrayList<>();

    //--------------------------------------------------
    private Paint paint;
    /**
     * Both are 0 until setPenColor and setPenWidth are called. The activity calls them from
     * onResume before any touch.
     */
    private int penColor;
    private int penWidth;
    //----------------------

    //----------------------
    // Constructor
    //--------------------------------------------------
    public HandWriteCanvasView(Context context) {
        //----------------------
        super(context);

        //----------------------
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);

        //----------------------
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        // penColor and penWidth still hold their default 0 here, so the paint starts fully
        // transparent with zero width.
        paint.setColor(penColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(penWidth);
    }

    //----------------------
    private void initDrawingBitmap() {
        //----------------------
        if (drawingBitmap == null) {
            // getWidth and getHeight must already be positive, which holds once the view has been
            // laid out and is drawing. The bitmap and its canvas are reused on later calls and
            // only repainted white.
            drawingBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }

        //----------------------
        if (canvasForBitmap == null) {
            canvasForBitmap = new Canvas(drawingBitmap);
        }

        //----------------------
        canvasForBitmap.drawColor(Color.WHITE);
    }

    //----------------------
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    //----------------------
    //--------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        //--------------------------------------------------
        initDrawingBitmap();

        //----------------------
        if (loadedBitmap != null) {
            //----------------------
            canvas.drawBitmap(loadedBitmap, 0, 0, null);
            // The background is drawn at the top-left without scaling. Fitting it to the view
            // happens when the file is loaded.
            canvasForBitmap.drawBitmap(loadedBitmap, 0, 0, null);
        } else {
            //----------------------
            canvas.drawColor(Color.WHITE);
            canvasForBitmap.drawColor(Color.WHITE);
        }

        //----------------------
        for (PathAndPen pathAndPen : pathAndPenHistory) {
            //--------------------------------------------------
            paint.setColor(pathAndPen.penColor);
            // The shared paint is overwritten with each stroke's own pen. After the loop it holds
            // the newest stroke's pen rather than the current setting.
            paint.setStrokeWidth(pathAndPen.penWidth);
            canvas.drawPath(pathAndPen.path, paint);
            canvasForBitmap.drawPath(pathAndPen.path, paint);
        }
    }

    //----------------------
    private void onTouchDown(float x, float y) {
        //--------------------------------------------------
        path = new Path();
        // The stroke joins the history at touch-down, so it appears while being drawn and one undo
        // removes the whole stroke.
        pathAndPenHistory.add(new PathAndPen(
                path,
                penColor,
                penWidth
        ));
        path.moveTo(x, y);
        mX = x;
        mY = y;
    }

    //----------------------
    private void onTouchMove(float x, float y) {
        //--------------------------------------------------
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Small jitter is ignored unless x or y moves at least 4 px. For example, moving from
        // (10,10) to (12,13) is skipped, while moving to (10,15) adds a curve with control point
        // (10,10) ending at (10,12.5).
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Each curve ends at the midpoint between the last accepted point and the new one,
            // which smooths the stroke. The new point then becomes the next control point.
            path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    //----------------------
    private void onTouchUp() {
        //--------------------------------------------------
        path.lineTo(mX, mY);
        // Closes the stroke at the last accepted point. The off-screen bitmap is refreshed again
        // by the invalidate that follows.
        canvasForBitmap.drawPath(path, paint);
    }

    //----------------------
    public void undo() {
        //--------------------------------------------------
        if (pathAndPenHistory.size() > 0) {
            // The next onDraw repaints the off-screen bitmap from the background and the remaining
            // paths, so the saved JPEG also loses the stroke.
            pathAndPenHistory.remove(pathAndPenHistory.size() - 1);
            invalidate();
        }
    }

    //----------------------
    public void clear() {
        //--------------------------------------------------
        pathAndPenHistory.clear();
        loadedBitmap = null;
        // Drops the background as well as the strokes, so isEmptyImage becomes true and the
        // off-screen bitmap is whitened.
        initDrawingBitmap();

        //--------------------------------------------------
        invalidate();
    }

    //----------------------
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //--------------------------------------------------
        float x = event.getX();
        float y = event.getY();

        // Other actions, such as cancel, are ignored. Returning true for all of them keeps move
        // and up events coming after the down.
        switch (event.getAction()) {
            //--------------------------------------------------
            case MotionEvent.ACTION_DOWN:
                onTouchDown(x, y);
                invalidate();
                break;
            //--------------------------------------------------
            case MotionEvent.ACTION_MOVE:
                onTouchMove(x, y);
                invalidate();
                break;
            //--------------------------------------------------
            case MotionEvent.ACTION_UP:
                onTouchUp();
                invalidate();
                break;
        }
        return true;
    }

    //----------------------
    void setPenColor(final int color) {
        //--------------------------------------------------
        penColor = color;
        // Only strokes started afterward use the new colour. Earlier strokes keep the colour
        // stored with them in PathAndPen.
        if (paint != null) {
            paint.setColor(penColor);
        }
    }

    //----------------------
    void setPenWidth(final int width) {
        //--------------------------------------------------
        penWidth = width;
        if (paint != null) {
            paint.setStrokeWidth(penWidth);
        }
    }

    //----------------------
    void measureViewAndLoadBitmap(String absPath) {
        //--------------------------------------------------
        ViewTreeObserver observer = getViewTreeObserver();

        //--------------------------------------------------
        observer.addOnPreDrawListener(
                //--------------------------------------------------
                new ViewTreeObserver.OnPreDrawListener() {
                    //--------------------------------------------------
                    @Override
                    public boolean onPreDraw() {
                        // Avoid second method call
                        getViewTreeObserver().removeOnPreDrawListener(this);

                        // Load bitmap from file (absPath)
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inMutable = true;
                        // inMutable asks for an editable bitmap. decodeFile returns null for a
                        // missing or unreadable file, and then the white background is used.
                        loadedBitmap = BitmapFactory.decodeFile(absPath, options);
                        // The root view and the decoded image go to Media.resizeAndRotateBitmap,
                        // and its result replaces loadedBitmap.
                        if (loadedBitmap != null) {
                            // Resize loaded bitmap fit to view
                            loadedBitmap = Media.resizeAndRotateBitmap(getRootView(), loadedBitmap);
                        }
                        // The listener removed itself above, so the load runs once. Returning
                        // false cancels this one draw pass.
                        return false;
                    }
                });
    }

    //----------------------
    boolean saveBitmap(String absPath) {
        //--------------------------------------------------
        if (pathAndPenHistory.isEmpty()) {
            // With no strokes nothing is written, even when a background is loaded, and the
            // activity then returns a null URI.
            return false;
        }

        //--------------------------------------------------
        if (drawingBitmap == null) {
            // drawingBitmap is still null if the view has never drawn or been cleared.
            return false;
        }

        //----------------------
        try (OutputStream out = new FileOutputStream(new File(absPath))) {

            //----------------------
            drawingBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            // Quality 100 is the highest JPEG quality. Any I/O or compression exception falls
            // through to return false.
            return true;
        } catch (Exception e) {
            //----------------------
        }

        //--------------------------------------------------
        return false;
    }

    //----------------------
    boolean isEmptyImage() {
        // A loaded background alone, with no strokes, counts as not empty.
        return ((loadedBitmap == null) && pathAndPenHistory.isEmpty());
    }
    //----------------------

    //----------------------
    //--------------------------------------------------
    static class PathAndPen {
        /**
         * The path object is shared with the view's current path, so segments added during the
         * move still reach this entry.
         */
        Path path;
        int penColor;
        int penWidth;

        //--------------------------------------------------
        PathAndPen(Path path, int penColor, int penWidth) {
            this.path = path;
            this.penColor = penColor;
            this.penWidth = penWidth;
        }
    }
}
//----------------------------------------------------------------------------------------------
