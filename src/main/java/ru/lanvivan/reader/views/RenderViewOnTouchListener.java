/*
 * Turns raw touch events on a render view into page flips, page drag-shifts, drag scrolling with
 * fling, taps and long taps. onTouch first updates the shared press and drag state for each
 * action, then hands the event to pagingTouchHandler or scrollingTouchHandler depending on
 * owner.isPaged(). Each ACTION_DOWN outside highlight mode starts a TimerThread, and its message
 * to the handler turns a long, still press into a quote dialog or highlight mode.
 * relinquishControl advances by one step whatever animation is left after the finger lifts: the
 * fling in scrolling mode, or the page slide in paged mode.
 */
package ru.lanvivan.reader.views;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import ru.lanvivan.lib.util.ReportableException;
import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.dialogs.QuoteDialog;
import ru.lanvivan.reader.general.Settings;
import ru.lanvivan.reader.texthighlight.HighlightHelper;
import ru.lanvivan.reader.texthighlight.MarkerConverter;

/*
 touch listener that do all complex job with touch events -
 flipping pages, scrolling, dragging to shift page(for paged mode), detecting long taps
 */
public class RenderViewOnTouchListener implements View.OnTouchListener {

    public static String TAG = RenderViewOnTouchListener.class.getSimpleName();
    private Point startDragPoint = null; //starting point of drag action, null means the old one if completed (resetted)
    private Point dragPoint = null;      //current point in a drag action, remains after the finger is lifted, so the caller could examine the results of a drag
    private boolean touchHasMoved = false;  //flag that the distance from touch up to touch down point is greater than specific minimal size
    private Scroller scroller = null;
    /**
     * True from ACTION_DOWN to ACTION_UP or ACTION_CANCEL in scrolling mode; ACTION_MOVE scrolls
     * only while it is set, and ACTION_UP starts a fling only if it is set.
     */
    private boolean bDrag = false;
    /**
     * Last finger y during a drag; after a fling it is reset to 0 to match the scroller's start y,
     * so relinquishControl can scroll by the difference between successive scroller positions.
     */
    private int lastDragY = 0;
    /**
     * Horizontal page offset in paged mode; negative means dragged left, toward the next page
     * (canFlip(true), flipPage(true)).
     */
    private int xShift = 0;
    /**
     * Read by the handler to confirm the finger is still down when the long-tap message arrives.
     */
    private boolean isPressed = false;
    /**
     * Set by a long tap so that the next event outside highlight mode skips the paging and
     * scrolling handlers, which stops the release from also flipping the page.
     */
    private boolean dontFlip = false;
    /**
     * Set on entering highlight mode; every ACTION_MOVE is ignored until the next ACTION_UP.
     */
    private boolean lockMove = false;

    /*
      It's important to lock movement if some events raised(long tap and so on)
    */
    Handler handler = new Handler() {
        // Marker found under the start point, kept in a field so the posted Runnable can read it.
        private Marker.SimpleMarker simpleMarker;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A long tap counts only if the finger is still down and has not moved beyond the
            // touch slop since ACTION_DOWN.
            if (isPressed) {
                if (!touchHasMoved) {
                    simpleMarker = MarkerConverter.touchInMarkerBounds(startDragPoint.x, startDragPoint.y);
                    if (simpleMarker != null) {
                        // Posting shows the dialog after the current message finishes, on the same
                        // UI thread.
                        post(new Runnable() {

                            public void run() {
                                QuoteDialog qd = new QuoteDialog(context, simpleMarker.content, simpleMarker, null);
                                qd.show();
                                if (vibrator != null) vibrator.vibrate(50);
                            }
                        });
                        dontFlip = true;
                    } else {
                        // No marker under the press: switch to text highlight mode at the start
                        // point and lock movement so drags extend the highlight instead of
                        // shifting the page.
                        HighlightHelper.highlightMode = true;
                        HighlightHelper.setCoords(startDragPoint.x, startDragPoint.y);
                        HighlightHelper.setCoords(startDragPoint.x, startDragPoint.y);
                        HighlightHelper.updateParentLayout();
                        if (vibrator != null) vibrator.vibrate(50);
                        dontFlip = true;
                        lockMove = true;
                    }
                }
            }
        }
    };
    /**
     * Replaced by a fresh thread on every ACTION_DOWN outside highlight mode; the one replaced is
     * interrupted.
     */
    TimerThread longTapTimer = new TimerThread();
    private Context context;
    private Vibrator vibrator;
    private long startTime;
    private long deltaTime;

    private VelocityTracker velocityTracker;

    private final IRenderView owner;

    public RenderViewOnTouchListener(Context context, IRenderView view) {
        owner = view;
        this.context = context;
        scroller = new Scroller(context);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public int getXShift() {
        return xShift;
    }


    /**
     * Advances one animation step per call. Example for the paged slide, with width 1000 (step
     * 100) and xShift 350 after release: successive calls give 450, 550 … 950, then 1000
     * (clamped); the next call resets xShift to 0 and calls flipPage(false).
     */
    public void relinquishControl() {
        if (!owner.isPaged()) {
            if (scroller.computeScrollOffset()) {
                int newY = scroller.getCurrY();
                owner.scrollByDelta(newY - lastDragY);
                lastDragY = newY;
            }
        } else if (xShift != 0 && dragPoint == null) { // continue animated slide for paged mode
            try {
                int width = owner.getWidth();
                int step = width / 10;
                if (xShift > 0) {
                    if (xShift >= width) {
                        xShift = 0;
                        owner.flipPage(false);
                    } else {
                        xShift += step;
                        if (xShift >= width) {
                            xShift = width;
                        }
                    }
                } else {
                    if (-xShift >= width) {
                        xShift = 0;
                        owner.flipPage(true);
                    } else {
                        xShift -= step;
                        if (-xShift >= width) {
                            xShift = -width;
                        }
                    }
                }
            } catch (ReportableException ex) {
                assert false;
                owner.onResIdError(ex);
            }
            owner.invalidateView();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!owner.isTouchEnabled())
            return false;

        float fx = event.getX();
        float fy = event.getY();
        // Rounds the float coordinates to the nearest pixel.
        int x = (int) (fx + 0.5f);
        int y = (int) (fy + 0.5f);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isPressed = true;
                startDragPoint = new Point(x, y);
                touchHasMoved = false;
                xShift = 0;
                startTime = System.currentTimeMillis();
                // Interrupting the previous timer keeps it from sending a stale long-tap message.
                if (!HighlightHelper.highlightMode) {
                    longTapTimer.interrupt();
                    longTapTimer = new TimerThread();
                    longTapTimer.start();
                }

                // In highlight mode a press moves the highlight point and goes no further; the
                // paging and scrolling handlers never see it.
                if (HighlightHelper.highlightMode) {
                    HighlightHelper.setCoords(x, y);
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                isPressed = false;
                lockMove = false;
                deltaTime = System.currentTimeMillis() - startTime;
                // Called on every release, before the highlight-mode check.
                HighlightHelper.onActionUp();

                if (HighlightHelper.highlightMode) {
                    return false;
                }

                // A tap without movement goes to the owner first; if the owner consumes it, the
                // paging tap zones are not checked.
                if (!touchHasMoved && owner.onTap(x, y))
                    return true;
                break;

            case MotionEvent.ACTION_CANCEL:
                isPressed = false;
                HighlightHelper.onActionUp();
                if (HighlightHelper.highlightMode) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (lockMove) {
                    return false;
                }
                if (HighlightHelper.highlightMode) {
                    HighlightHelper.setMoveCoords(x, y);
                    return true;
                }
                // Covers a move with no recorded start, such as one after a reset: that move
                // becomes the drag start.
                if (startDragPoint == null) {
                    startDragPoint = new Point(x, y);
                    touchHasMoved = false;
                }  else {
                    if (!touchHasMoved) { // here if started dragging
                        //input target-dependant threshold
                        int moveThreshold = ViewConfiguration.get(context).getScaledTouchSlop();
                        if (Math.abs(startDragPoint.x - x) >= moveThreshold || Math.abs(startDragPoint.y - y) >= moveThreshold)
                            touchHasMoved = true;
                    }
                }
                break;
        }

        boolean handled = false;

        // dontFlip swallows exactly one event and is cleared here.
        if (!HighlightHelper.highlightMode && dontFlip) {
            dontFlip = false;
        } else {
            handled = owner.isPaged() ? pagingTouchHandler(event) : scrollingTouchHandler(event);
            // Drag state is reset only after the handler has run, because the handler still reads
            // startDragPoint and touchHasMoved on release.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    startDragPoint = null;
                    touchHasMoved = false;
                    break;
            }
        }
        return handled;
    }

    private boolean pagingTouchHandler(MotionEvent event) {
        assert event != null;
        if (event == null) return false;
        boolean handled = false;
        float fx = event.getX();
        float fy = event.getY();
        int x = (int) (fx + 0.5f);
        int y = (int) (fy + 0.5f);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                // Release after a drag only clears dragPoint; the leftover xShift is finished by
                // relinquishControl.
                if (dragPoint != null) {
                    dragPoint = null;
                    owner.invalidateView();
                } else {
                    int fieldSize;
                    int tapPoint;
                    if (Settings.getVerticalTapZones()) {
                        fieldSize = owner.getHeight();
                        tapPoint = y;
                    } else {
                        fieldSize = owner.getWidth();
                        tapPoint = x;
                    }
                    // Splits the tap axis into thirds. Example: width 900 gives diff 300, so x >
                    // 600 goes forward, x < 300 goes back and 300..600 does nothing. The reverse
                    // setting swaps the direction through XOR.
                    int diff = fieldSize / 3;
                    boolean next = false;
                    if (tapPoint > fieldSize - diff)
                        next = true;
                    else if (tapPoint < diff) {
                        next = false;
                    } else {
                        // center - do nothing
                        break;
                    }
                    try {
                        owner.flipPage(next ^ Settings.getReverseTapZones());
                    } catch (ReportableException ex) {
                        owner.onResIdError(ex);
                    }
                    handled = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag puts the page back where it was.
                dragPoint = null;
                xShift = 0;
                owner.invalidateView();
                break;
            case MotionEvent.ACTION_MOVE:
                if (startDragPoint != null && touchHasMoved) {
                    dragPoint = new Point(x, y);
                    int newXShift = dragPoint.x - startDragPoint.x;
                    // canFlip is asked only when the shift starts from zero or changes sign, which
                    // is when the drag direction is decided; if flipping that way is refused, the
                    // shift stays 0.
                    if (newXShift > 0 && xShift <= 0 || newXShift < 0 && xShift >= 0)
                        try {
                            if (!owner.canFlip(newXShift < 0))
                                newXShift = 0;
                        } catch (ReportableException ex) {
                            newXShift = 0;
                            owner.onResIdError(ex);
                        }
                    xShift = newXShift;
                    owner.invalidateView();
                    handled = true;
                }
                break;
        }

        return handled;
    }

    /**
     * Always returns true, so every event in scrolling mode counts as handled.
     */
    private boolean scrollingTouchHandler(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                bDrag = true;
                lastDragY = Math.round(event.getY());
                // A new press stops a running fling.
                stopScrolling();
                velocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_UP:
                if (bDrag) {
                    bDrag = false;
                    velocityTracker.computeCurrentVelocity(1000);
                    // calc Y velocity and start scroller
                    int v = -(int) velocityTracker.getYVelocity();
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    ViewConfiguration cfg = ViewConfiguration.get(context);
                    int minV = cfg.getScaledMinimumFlingVelocity();
                    // Raises the speed to at least the minimum fling velocity, so every release
                    // flings; a speed of exactly 0 becomes +minV.
                    if (v >= 0) {
                        if (v < minV)
                            v = minV;
                    } else {
                        if (v > -minV)
                            v = -minV;
                    }
                    lastDragY = 0;
                    // Flings from y 0 within -10000..10000; relinquishControl then scrolls by each
                    // change in the scroller's y.
                    scroller.fling(0, 0, 0, v, 0, 0, -10000, 10000);
                    owner.invalidateView();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                bDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (bDrag) {
                    // calc shift amount and scroll by it
                    int y = Math.round(event.getY());
                    int delta = lastDragY - y;
                    owner.scrollByDelta(delta);
                    lastDragY = y;
                    velocityTracker.addMovement(event);
                }
                break;
        }
        return true;
    }

    /**
     * Stops a running fling at once; the next relinquishControl call then finds no scroll offset
     * to apply.
     */
    public void stopScrolling() {
        if (!scroller.isFinished())
            scroller.abortAnimation();
    }

    /**
     * Loops until more than 500 ms have passed since the last ACTION_DOWN, then sends one message
     * to handler, which handles it on the UI thread. A timer interrupted by the next ACTION_DOWN
     * sends nothing.
     */
    private class TimerThread extends Thread implements Runnable {
        public boolean running = false;

        @Override
        public void run() {
            running = true;
            // Polls the shared startTime until the long-touch threshold passes or the thread is
            // interrupted.
            while (running && !isInterrupted()) {
                deltaTime = System.currentTimeMillis() - startTime;
                if (deltaTime > HighlightHelper.LONGTOUCHTRESHOLD) {
                    running = false;
                }
            }
            // An interrupted timer sends nothing, so only the timer of the latest press can
            // trigger a long tap.
            if (!isInterrupted())
                handler.sendMessage(new Message());
        }
    }
}
