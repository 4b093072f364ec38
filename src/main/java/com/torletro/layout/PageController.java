/*
 * Declares the callbacks each page controller implements: the phases of the start and leave
 * animations, hooks before and after configuration changes, root view and background resource
 * lookups, DOM visibility, background changes, and pause and resume.
 */
package com.torletro.layout;

import android.view.View;

/**
 * Common interface for page controllers
 */
public interface PageController {
    public void onAnimStartBegin();

    public void onAnimStartEnd();

    public void onAnimLeaveBegin();

    public void onAnimLeaveEnd();
    
	public void preConfigChanged();

    public void postConfigChanged();
    
    public int getRootID();
    
    public View getRootView();
    
    public int getBGDrawable();
    
    public int getHeadBGDrawable();
    
    public int getBGSamplingSize();
    
    public void setDomVisibility(String id, boolean isVisible);
    
    public void onChangedBackground(boolean isRotating);
    
    public void onPause();
    
    public void onResume();
}
