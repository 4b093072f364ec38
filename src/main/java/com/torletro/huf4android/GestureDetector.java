/*
 * Turns a stream of Android MotionEvents, fed one at a time to updateMotion, into one- and
 * two-finger events delivered to an IGestureCallback. With one tracked pointer the detector is in
 * mouse mode: moves past a small dead zone become detectMove calls, and a release with no movement
 * becomes a down/up tap pair. A second pointer switches to gesture mode, where scale and rotation
 * are measured against where both pointers were when it arrived and are reported as GESTURE_START,
 * GESTURE_CHANGE and GESTURE_END, plus one zoom or rotate call on release. All tracking lives in
 * fields shared across calls, so events must arrive in the order the platform delivers them.
 */
package com.torletro.huf4android;

import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;

public class GestureDetector
{
    // constants
    public static final int MOUSE_MODE_ABSOLUTE = 0;
    public static final int MOUSE_MODE_RELATIVE = 1;
    public static final int TOUCH_MODE_MOUSE = 0;
    public static final int TOUCH_MODE_GESTURE = 1;
    public static final int ZOOM_DETECT_LOWERBOUND = 50;
    /**
     * Tap tolerance in event coordinates: a lift counts as a tap only when it is less than 1 away
     * on each axis from both the last recorded and the original position, so moving a full unit on
     * either axis cancels it.
     */
    public static final int TAP_DETECT_UPPERBOUND = 1;
    /**
     * Dead zone for mouse moves: a move is reported only when a coordinate differs by more than 5
     * from the last reported point, so 100 to 105 is ignored and 100 to 106 is reported.
     */
    public static final int MOVEMENT_DETECT_LOWERBOUND = 5;
    /**
     * Rotation in degrees above which a two-finger release is reported as a rotation instead of a
     * zoom; a rotation of exactly 30 still counts as a zoom.
     */
    public static final float ROTATION_DETECT_LOWERBOUND = 30;
    /**
     * Reported when a second pointer goes down and gesture mode starts.
     */
    public static final int GESTURE_START = 0;
    /**
     * Reported while both pointers move in gesture mode.
     */
    public static final int GESTURE_CHANGE = 1;
    /**
     * Reported when one of the two gesture pointers goes up.
     */
    public static final int GESTURE_END = 2;
    /**
     * Direction codes passed to detectZoom and detectRotate.
     */
    public static final int ZOOM_OUT = 0;
    public static final int ZOOM_IN = 1;
    public static final int ROTATE_CLOCKWISE = 0;
    public static final int ROTATE_COUNTER_CLOCKWISE = 1;
    public static final int ROTATE_UNKNOWN = -1;

    /**
     * Android pointer ids are non-negative, so -1 marks an empty pointer slot.
     */
    private static final int INVALID_POINTER_ID = -1;

    /**
     * In relative mode detectMove gets the change since the last reported point; in absolute mode
     * it gets the raw position.
     */
    protected int mMouseMode = MOUSE_MODE_RELATIVE;
    protected IGestureCallback mGestureCallback;

    protected int mTouchMode = TOUCH_MODE_MOUSE;
    /**
     * Ids of the first and second tracked pointers; the second is set only while in gesture mode.
     */
    protected int mFirstPointerId = INVALID_POINTER_ID;
    protected int mSecondPointerId = INVALID_POINTER_ID;

    /**
     * Last position seen for each pointer: in mouse mode it advances only when a move is reported,
     * in gesture mode on every move.
     */
    protected float mFirstPreviousX = 0;
    protected float mFirstPreviousY = 0;

    protected float mSecondPreviousX = 0;
    protected float mSecondPreviousY = 0;

    /**
     * Position at which tracking or the current gesture started; scale and rotation are measured
     * against these, not against the previous event.
     */
    protected float mFirstOriginalX = 0;
    protected float mFirstOriginalY = 0;

    protected float mSecondOriginalX = 0;
    protected float mSecondOriginalY = 0;

    public GestureDetector(IGestureCallback callback)
    {
        mGestureCallback = callback;
    }

    /**
     * The arguments pair the two x values, then the two y values, not (x1, y1, x2, y2); for
     * example (0, 3, 0, 4) gives 5.
     */
    protected float calculateDistance(float x1, float x2, float y1, float y2)
    {
        return FloatMath.sqrt((float) (Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2)));
    }

    /**
     * Ratio of the current finger spread to the original one, so 1 means unchanged; fingers 100
     * apart at the start and 150 apart now give 1.5.
     */
    protected float calculateScaleChange(float ox1, float oy1, float ox2, float oy2, float px1, float py1, float px2, float py2)
    {
        float originalDist = calculateDistance(ox1,ox2,oy1,oy2);
        float previousDist = calculateDistance(px1,px2,py1,py2);
        return previousDist / originalDist;
    }

    /**
     * True when both angles, in radians, fall in the same quarter of the circle up to 2π, each
     * quarter excluding its lower end, so an angle of exactly 0 matches none.
     */
    protected boolean isTheSameDimension(float originalDegree, float currentDegree)
    {
        if ((originalDegree > 0 && Math.PI /2 >= originalDegree && currentDegree > 0 && Math.PI /2 >= currentDegree) ||
            (originalDegree > Math.PI /2 && Math.PI >= originalDegree && currentDegree > Math.PI /2 && Math.PI >= currentDegree) ||
            (originalDegree > Math.PI && 3*Math.PI/2 >= originalDegree && currentDegree > Math.PI && 3*Math.PI/2 >= currentDegree) ||  
            (originalDegree > 3*Math.PI/2 && 2*Math.PI >= originalDegree && currentDegree > 3*Math.PI /2  && 2*Math.PI >= currentDegree))
        {
            Log.d("ROTATE", "SAME DIMENTION");
            return true;
        }
        return false;
    }

    protected float calculateRotationDegree(float ox1, float oy1, float ox2, float oy2, float px1, float py1, float px2, float py2)
    {
        // The vector runs from the first pointer to the second, with the y difference taken the
        // other way so the angle follows an upward y axis; a positive result is then a clockwise
        // turn on screen.
        float previousDiffX = -(ox1 - ox2);
        float previousDiffY = oy1 - oy2;
        float currentDiffX = -(px1 - px2);
        float currentDiffY = py1 - py2;

        float originalDist = calculateDistance(ox1,ox2,oy1,oy2);
        // acos yields only 0 to π; the sign of the y difference is applied below to cover the full
        // circle.
        float originalDegree = (float)Math.acos(previousDiffX / originalDist);

        float currentDist = calculateDistance(px1,px2,py1,py2);
        float currentDegree = (float)Math.acos(currentDiffX / currentDist);

        Log.d("ROTATE", "original acos: " + originalDegree + " current degree:" + currentDegree);
        
        if (previousDiffY < 0) originalDegree = -originalDegree;
        if (currentDiffY < 0) currentDegree = -currentDegree; 
        
        if(originalDegree < 0)
        {
            originalDegree += Math.PI * 2;
        }
        
        if(currentDegree < 0)
        {
            currentDegree += Math.PI * 2;
        }
        
        // Example: the second pointer starting right of the first (0) and ending directly below it
        // (3π/2 after the y flip) gives 0 - 270 = -270, wrapped to +90, a clockwise quarter turn
        // on screen.
        float returnValue = (float)((originalDegree - currentDegree) * 180 / Math.PI);
        if(returnValue > 180)
            returnValue -= 360;
        else if(returnValue < -180)
            returnValue += 360;
        return returnValue;
    }

    /**
     * Zeroes the slot's coordinates and marks its id free.
     */
    protected void resetFirstPoint()
    {
        mFirstPreviousX = 0;
        mFirstOriginalX = 0;
        mFirstPreviousY = 0;
        mFirstOriginalY = 0;
        mFirstPointerId = INVALID_POINTER_ID;
    }

    protected void resetSecondPoint()
    {
        mSecondPreviousX = 0;
        mSecondOriginalX = 0;
        mSecondPreviousY = 0;
        mSecondOriginalY = 0;
        mSecondPointerId = INVALID_POINTER_ID;
    }

    protected void setTouchMode(int mode)
    {
        mTouchMode = mode;
        if (mode == TOUCH_MODE_MOUSE)
        {
            Log.d("onTouch", "Mouse mode start");
        }
        else
        {
            Log.d("onTouch", "Gesture mode start");
        }
    }

    /**
     * Previous and original get the same point, restarting the baseline for the tap test, for
     * moves and for gesture measurements.
     */
    protected void setFirstPoint(float x, float y)
    {
        mFirstPreviousX = x;
        mFirstOriginalX = x;
        mFirstPreviousY = y;
        mFirstOriginalY = y;
    }

    protected void setSecondPoint(float x, float y)
    {
        mSecondPreviousX = x;
        mSecondOriginalX = x;
        mSecondPreviousY = y;
        mSecondOriginalY = y;
    }

    /**
     * Makes the given pointer the only tracked one and drops any second pointer; used on first
     * touch and when one gesture finger lifts.
     */
    protected void enterMouseMode(float x, float y, int firstPointId)
    {
        setTouchMode(TOUCH_MODE_MOUSE);
        mFirstPointerId = firstPointId;
        setFirstPoint(x, y);
        resetSecondPoint();
    }

    /**
     * The first pointer's original position is left to the caller, which sets it to where that
     * pointer was when this pointer arrived, so gesture scale and rotation are measured from there.
     */
    protected void enterGestureMode(float x, float y, int secondPointId)
    {
        setTouchMode(TOUCH_MODE_GESTURE);
        mSecondPointerId = secondPointId;
        setSecondPoint(x, y);
    }

    /**
     * The masked action picks the branch; for pointer down and up, the index of the pointer that
     * changed sits in the high bits of the action. Pointers are always looked up by stored id,
     * because indices shift as fingers come and go.
     */
    public void updateMotion(MotionEvent ev)
    {
        final int action = ev.getAction();
        switch(action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            {
                final float x = ev.getX();
                final float y = ev.getY();
                // In ACTION_DOWN the single pointer is at index 0.
                final  int pointId= ev.getPointerId(0);

                enterMouseMode(x, y, pointId);
                Log.d("onTouch", "ACTION_DOWN");
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);
                
                if(mFirstPointerId == INVALID_POINTER_ID)
                {
                    // no first pointer is tracked, so this pointer becomes the first one
                    Log.d("onTouch", "ACTION_DOWN");
                    enterMouseMode(x, y, pointerId);
                }
                else if(mSecondPointerId != INVALID_POINTER_ID && 
                        pointerId != mFirstPointerId && pointerId != mSecondPointerId)
                {
                    // Both slots are held by other ids, so a third finger changes nothing.
                    Log.w("onTouch", "ACTION_POINTER_DOWN: Ignore the 3rd or later pointer: " + pointerId + ", " + mFirstPointerId + ", " + mSecondPointerId);
                }
                else
                {
                    // The new pointer becomes the second one. The first pointer's baseline moves
                    // to where it is now, so the pair starts at scale 1 and rotation 0.
                    final int firstPointIndex = ev.findPointerIndex(mFirstPointerId);
                    setFirstPoint(ev.getX(firstPointIndex), ev.getY(firstPointIndex));
                    enterGestureMode(x, y, pointerId);
                    Log.d("onTouch", "ACTION_POINTER_DOWN, id:" + pointerId + " index:" + pointerIndex);
                    // The start event carries scale 1, rotation 0 and no midpoint.
                    mGestureCallback.detectGesture(GESTURE_START,1 , 0, 0, 0);
                }


                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            {
                final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                // Lifting the only tracked finger while untracked fingers stay down is treated
                // like ACTION_UP, with the same tap test.
                if(mFirstPointerId == pointerId && mSecondPointerId == INVALID_POINTER_ID)
                {
                    final int pointIndex = ev.findPointerIndex(mFirstPointerId);
                    final float currentx = ev.getX(pointIndex);
                    final float currenty = ev.getY(pointIndex);

                    Log.d("onTouch", "ACTION_UP, id: " + mFirstPointerId + " index:" + pointIndex);

                    if (Math.abs(mFirstPreviousX - currentx) < TAP_DETECT_UPPERBOUND &&
                        Math.abs(mFirstPreviousY - currenty) < TAP_DETECT_UPPERBOUND &&
                        Math.abs(mFirstOriginalX - currentx) < TAP_DETECT_UPPERBOUND &&
                        Math.abs(mFirstOriginalY - currenty) < TAP_DETECT_UPPERBOUND)
                    {
                        // A tap is reported as a down immediately followed by an up at the lift
                        // position.
                        mGestureCallback.detectFingerDown(currentx, currenty);
                        mGestureCallback.detectFingerUp(currentx, currenty);
                    }
                    else
                    {
                        Log.d("onTouch", "ACTION_UPnot tap");
                    }

                    // Freeing the first slot lets the next pointer down become the new first
                    // pointer.
                    resetFirstPoint();
                }
                else if(pointerId != mFirstPointerId && pointerId != mSecondPointerId)
                {
                    // Neither tracked pointer was lifted, so nothing is reported.
                    Log.w("onTouch", "ACTION_POINTER_UP: Ignore the 3rd or later pointer: " + pointerId + ", " + mFirstPointerId + ", " + mSecondPointerId);
                }
                else
                {
                    // One of the two gesture fingers lifted; the final scale and rotation use the
                    // positions last recorded by ACTION_MOVE, not this event's coordinates.
                    final float scaleChange = calculateScaleChange(mFirstOriginalX, mFirstOriginalY, mSecondOriginalX, mSecondOriginalY, mFirstPreviousX, mFirstPreviousY, mSecondPreviousX, mSecondPreviousY);
                    final float rotateDegree = calculateRotationDegree(mFirstOriginalX, mFirstOriginalY, mSecondOriginalX, mSecondOriginalY, mFirstPreviousX, mFirstPreviousY, mSecondPreviousX, mSecondPreviousY);
                    final float originalMiddleX = (mFirstOriginalX + mSecondOriginalX) / 2;
                    final float originalMiddleY = (mFirstOriginalY + mSecondOriginalY) / 2;

                    // Rotation takes precedence over zoom: a 45 degree turn with the fingers
                    // spread to twice the distance yields only detectRotate.
                    if(rotateDegree > ROTATION_DETECT_LOWERBOUND || rotateDegree < -ROTATION_DETECT_LOWERBOUND)
                    {
                        if(rotateDegree > 0)
                            mGestureCallback.detectRotate(ROTATE_CLOCKWISE, rotateDegree);
                        else
                            mGestureCallback.detectRotate(ROTATE_COUNTER_CLOCKWISE, -rotateDegree);
                    }
                    else
                    {
                        // A scale of exactly 1 is reported as zoom out.
                        if(scaleChange > 1)
                        {
                            mGestureCallback.detectZoom(ZOOM_IN, scaleChange);
                        }
                        else
                        {
                            mGestureCallback.detectZoom(ZOOM_OUT, scaleChange);
                        }
                    }
                    // GESTURE_END follows the single rotate or zoom call and carries the midpoint
                    // of the starting positions.
                    mGestureCallback.detectGesture(GESTURE_END, scaleChange, rotateDegree, originalMiddleX, originalMiddleY);
                    Log.d("onTouch", "ACTION_POINTER_UP, id:" + pointerId + " index:" + pointerIndex);

                    // The finger still down becomes the only mouse pointer, with its last recorded
                    // position as the new baseline for moves and the tap test.
                    if (pointerId == mFirstPointerId)
                        enterMouseMode(mSecondPreviousX, mSecondPreviousY, mSecondPointerId);
                    else
                        enterMouseMode(mFirstPreviousX, mFirstPreviousY, mFirstPointerId);
                }
              break;
            }
            case MotionEvent.ACTION_UP:
            {
                // No first pointer is tracked, for example after it was lifted through
                // ACTION_POINTER_UP, so there is nothing to report.
                if (mFirstPointerId == INVALID_POINTER_ID)
                {
                    Log.w("onTouch", "ACTION_UP: Ignore the 3rd or later pointer: " + mFirstPointerId + ", " + mSecondPointerId);
                }
                else
                {
                    final int pointIndex = ev.findPointerIndex(mFirstPointerId);
                    final float currentx = ev.getX(pointIndex);
                    final float currenty = ev.getY(pointIndex);

                    Log.d("onTouch", "ACTION_UP, id: " + mFirstPointerId + " index:" + pointIndex);

                    if (Math.abs(mFirstPreviousX - currentx) < TAP_DETECT_UPPERBOUND &&
                        Math.abs(mFirstPreviousY - currenty) < TAP_DETECT_UPPERBOUND &&
                        Math.abs(mFirstOriginalX - currentx) < TAP_DETECT_UPPERBOUND &&
                        Math.abs(mFirstOriginalY - currenty) < TAP_DETECT_UPPERBOUND)
                    {
                        mGestureCallback.detectFingerDown(currentx, currenty);
                        mGestureCallback.detectFingerUp(currentx, currenty);
                    }
                    else
                    {
                        Log.d("onTouch", "ACTION_UPnot tap");
                    }
                    resetFirstPoint();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                // Cancel clears both slots without any callback; mTouchMode stays as it is until
                // the next down calls enterMouseMode.
                resetFirstPoint();
                resetSecondPoint();
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (mFirstPointerId == INVALID_POINTER_ID)
                {
                    Log.w("onTouch", "ACTION_MOVE: Ignore the 3rd or later pointer: " + mFirstPointerId + ", " + mSecondPointerId);
                }
                else if(mTouchMode == TOUCH_MODE_GESTURE)
                {
                    // Gesture mode needs both ids set, because both pointers are looked up by id
                    // here.
                    final int firstPointIndex = ev.findPointerIndex(mFirstPointerId);
                    final int secondPointIndex = ev.findPointerIndex(mSecondPointerId);
                    final float currentFirstX = ev.getX(firstPointIndex);
                    final float currentFirstY = ev.getY(firstPointIndex);
                    final float currentSecondX = ev.getX(secondPointIndex);
                    final float currentSecondY = ev.getY(secondPointIndex);

                    // The previous positions are updated first so the measurements below use this
                    // event's positions.
                    mFirstPreviousX = currentFirstX;
                    mFirstPreviousY = currentFirstY;
                    mSecondPreviousX = currentSecondX;
                    mSecondPreviousY = currentSecondY;

                    mGestureCallback.fingerTrace(currentFirstX,
                      currentFirstY,
                      currentSecondX,
                      currentSecondY);

                    final float scaleChange = calculateScaleChange(mFirstOriginalX, mFirstOriginalY, mSecondOriginalX, mSecondOriginalY, mFirstPreviousX, mFirstPreviousY, mSecondPreviousX, mSecondPreviousY);
                    final float rotateDegree = calculateRotationDegree(mFirstOriginalX, mFirstOriginalY, mSecondOriginalX, mSecondOriginalY, mFirstPreviousX, mFirstPreviousY, mSecondPreviousX, mSecondPreviousY);
                    final float originalMiddleX = (mFirstOriginalX + mSecondOriginalX) / 2;
                    final float originalMiddleY = (mFirstOriginalY + mSecondOriginalY) / 2;
                    // GESTURE_CHANGE carries cumulative scale and rotation since GESTURE_START,
                    // not per-event deltas.
                    mGestureCallback.detectGesture(GESTURE_CHANGE, scaleChange, rotateDegree, originalMiddleX, originalMiddleY);
                }
                else
                {
                    final int pointerIndex = ev.findPointerIndex(mFirstPointerId);
                    final float px = ev.getX(pointerIndex);
                    final float py = ev.getY(pointerIndex);
                    // A move must leave the dead zone around the last reported point on at least
                    // one axis.
                    if(px > mFirstPreviousX + MOVEMENT_DETECT_LOWERBOUND || py > mFirstPreviousY + MOVEMENT_DETECT_LOWERBOUND ||
                      px < mFirstPreviousX - MOVEMENT_DETECT_LOWERBOUND || py < mFirstPreviousY - MOVEMENT_DETECT_LOWERBOUND )
                    {
                        // Example in relative mode: previous (100, 100) and now (110, 98) give
                        // detectMove(10, -2).
                        if(mMouseMode == MOUSE_MODE_RELATIVE)
                            mGestureCallback.detectMove(px - mFirstPreviousX, py - mFirstPreviousY);
                        else
                            mGestureCallback.detectMove(px, py);
                        // Previous advances only when a move is reported, so slow drags build up
                        // until they pass the dead zone and are not lost.
                        mFirstPreviousX = px;
                        mFirstPreviousY = py;
                    }
                }
                break;
            }
        }
    }
}
