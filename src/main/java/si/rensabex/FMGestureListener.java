/*
 * Turns touch input on one view into calls to native handlers. onTouch feeds every event to a
 * GestureDetectorCompat and a ScaleGestureDetector, and these call back into this object for taps,
 * double taps, long presses and scrolls. A scroll whose first movement is mostly horizontal, or
 * the start of a pinch, starts a platform drag with a hidden shadow instead. Drag events that
 * reach onDrag are then reported as begin, move and drop. The recorded scroll start point lets
 * onScroll tell a new gesture from one already under way.
 */
package si.rensabex;

import android.app.Activity;
import android.support.v4.view.GestureDetectorCompat;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class FMGestureListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, View.OnDragListener, View.OnTouchListener
{
    private static final boolean PRINT_DEBUG_INFO = false;
    private GestureDetectorCompat mDetector;
    private ScaleGestureDetector mScaleDetector;
    private Log log = new Log(FMGestureListener.class, PRINT_DEBUG_INFO);
    private boolean isDragging;
    private float last_scroll_x;
    private float last_scroll_y;
    private View view;

    public FMGestureListener(Activity gameActivity, View view)
    {
        mDetector = new GestureDetectorCompat(gameActivity, this);
        // Setting the double-tap listener is what makes the detector deliver onSingleTapConfirmed
        // and onDoubleTap.
        mDetector.setOnDoubleTapListener(this);
        mScaleDetector = new ScaleGestureDetector(gameActivity, this);

        isDragging = false;

        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        log.d("onDown: " + e.getAxisValue(0) + " " + e.getAxisValue(1));
        // Returning true claims the gesture, so the detector goes on to report scrolls, taps and
        // long presses for it.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        // A long press is passed on only while isDragging is false.
        if (!isDragging)
        {
            OnLongPress(e.getAxisValue(0), e.getAxisValue(1));

            log.d("onLongPress: ");
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        float starting_x = e1.getAxisValue(0);
        float starting_y = e1.getAxisValue(1);

        // A scroll counts as the first of its gesture when its start point differs from the last
        // recorded one in x or y.
        boolean first_scroll_event = (last_scroll_x != starting_x || last_scroll_y != starting_y);
        boolean start_drag = false;

        if (first_scroll_event)
        {
            // On the first scroll event of a gesture, start
            // dragging instead if there is no y-scrolling or
            // the x-scrolling is larger than the y-scrolling.

            if (distanceY == 0.0f || Math.abs(distanceY) < Math.abs(distanceX))
            {
                // For example, on a new gesture distanceX 12 and distanceY 3 start a drag, while
                // distanceX 2 and distanceY 9 scroll.
                start_drag = true;
            }

            // Later events of the same gesture share this start point, so they are not first
            // events and go to OnScroll.
            last_scroll_x = starting_x;
            last_scroll_y = starting_y;
        }

        if (!start_drag)
        {
            // GestureDetector reports the distance as previous position minus current position
            // since the last scroll event; that delta is added to the gesture's start point.
            float input_x = starting_x + distanceX;
            float input_y = starting_y + distanceY;

            log.d("SI_Input: onScroll: (" + input_x + ", " + input_y + ") - (" + starting_x + ", " + starting_y + ") [" + (starting_x - input_x) + ", " + (starting_y - input_y) +"]");

            OnScroll(input_x, input_y, starting_x, starting_y);
        }
        else
        {
            // Starts a platform drag with no clip data or local state; positions then arrive
            // through onDrag.
            view.startDrag(null, new HiddenDragShadow(view), null, 0);
        }

        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Both detectors see every event, and returning true keeps this view receiving the rest of
        // the stream.
        mDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        log.d("Input");
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
        log.d("onShowPress: ");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        float x = e.getAxisValue(0);
        float y = e.getAxisValue(1);

        // Fires on the first tap's release, even if a second tap follows, so OnTapBegin comes
        // before either OnTap or OnDoubleTap.
        OnTapBegin(x, y);

        log.d("onSingleTapUp: ");

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        OnDoubleTap(e.getAxisValue(0), e.getAxisValue(1));

        log.d("onDoubleTap: ");

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event)
    {
        log.d("onDoubleTapEvent: ");

        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        float x = e.getAxisValue(0);
        float y = e.getAxisValue(1);

        // Called only once the detector has ruled out a double tap.
        OnTap(x, y);

        log.d("onSingleTapConfirmed: ");

        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        // A pinch start becomes a drag. Returning false tells the scale detector not to track the
        // pinch any further.
        view.startDrag(null, new HiddenDragShadow(view), null, 0);
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {

    }

    @Override
    public boolean onDrag(View v, DragEvent dragEvent)
    {
        final int action = dragEvent.getAction();

        switch(action)
        {
            case DragEvent.ACTION_DRAG_STARTED:
            {
                OnDragBegin(dragEvent.getX(), dragEvent.getY());

                log.d("onDrag: Started " + String.valueOf(dragEvent.getX()) + " " + String.valueOf(dragEvent.getY()));
                break;
            }

            case DragEvent.ACTION_DRAG_LOCATION:
            {
                OnDrag(dragEvent.getX(), dragEvent.getY());

                log.d("onDrag: Moved " + String.valueOf(dragEvent.getX()) + " " + String.valueOf(dragEvent.getY()));
                break;
            }

            case DragEvent.ACTION_DROP:
            {
                OnDragEnd(dragEvent.getX(), dragEvent.getY());

                log.d("onDrag: Drop " + String.valueOf(dragEvent.getX()) + " " + String.valueOf(dragEvent.getY()));
                break;
            }

            default:
                break;
        }

        // Returning true for every action, including ACTION_DRAG_STARTED, keeps the view receiving
        // the later drag events.
        return true;
    }

    private native void OnDragBegin(float startX, float startY);
    private native void OnDrag(float curX, float curY);
    private native void OnDragEnd(float endX, float endY);
    private native void OnTapBegin(float x, float y);
    private native void OnTap(float x, float y);
    private native void OnDoubleTap(float x, float y);
    private native void OnScroll(float curX, float curY, float startX, float startY);
    private native void OnLongPress(float x, float y);
}
