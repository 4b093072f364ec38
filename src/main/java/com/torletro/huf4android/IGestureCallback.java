/*
 * Receives what GestureDetector derives: pointer moves, the zoom or rotation on a two-finger
 * release, gesture start, change and end with cumulative values, tap down/up pairs, and raw
 * two-finger positions.
 */
package com.torletro.huf4android;

public interface IGestureCallback
{
    public void detectMove(float dx, float dy);
        
    public void detectZoom(int direction, float scaleChange);
    
    public void detectRotate(int direction, float degree);
    
    public void detectGesture(int type, float scaleChange, float rotateDegree, float x, float y);
    
    public void detectFingerDown(float x, float y);
    
    public void detectFingerUp(float x, float y);
    
    public void fingerTrace(float fx, float fy, float sx, float sy);
}
