/*
 * Bridges script calls, given as a function name plus a JSON argument array, to methods of one
 * UPnPMediaRenderer through reflection. callNativeUPnPMethod parses the array into an Object array
 * and hands it to invokeUPnPMethod. That method asks getUPnPNativeObj for the target object, which
 * is the shared renderer for every recognized name and null otherwise. It then looks up a public
 * renderer method with the same name whose parameter types equal the arguments' runtime classes,
 * invokes it, and passes the result's toString through JSONObject.quote. The constructor must have
 * created the renderer before any call.
 */
package com.torletro.dmr.kernel;

import com.torletro.dmr.json.JSONArray;
import com.torletro.dmr.json.JSONException;
import com.torletro.dmr.json.JSONObject;
import com.torletro.dmr.spark.utilities.Logger;
import com.torletro.huf.IHufJS;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/************************************************************************/
/*	class UPnPDMRWrapper*/
/************************************************************************/
public class UPnPDMRWrapper {
    /**
     * Log tag used when no target object is mapped to a requested name.
     */
    private static final String TAG = "UPnPDMRWrapper";  
    
    /*native methods will be invoked by javascript*/
    private final static String sStartDMR = "startDMR";
    /**
     * Each constant is both a name the script may call and, through reflection, the exact name of
     * the public renderer method that gets invoked, so renaming only one side makes the lookup
     * throw NoSuchMethodException.
     */
    private final static String sStopDMR = "stopDMR";
    private final static String sUninit = "uninit";
    private final static String sRestartDMR = "restartDMR";
    private final static String sGetDMRState = "getDMRState";
    private final static String sModifyDMRName = "modifyDMRName";
    private final static String sSetPlayState = "setPlayState";
    private final static String sSetPlayStatus = "setPlayStatus";
    private final static String sSetPlayStatusDetail = "setPlayStatusDetail";
    private final static String sSetPlayMode = "setPlayMode";
    private final static String sSetPlaySpeed = "setPlaySpeed";
    private final static String sSetDuration = "setDuration";
    private final static String sSetPosition = "setPosition";
    private final static String sSetMute = "setMute";
    private final static String sSetVolume = "setVolume";
    private final static String sGetPlayState = "getPlayState";
    private final static String sGetPlayStatus = "getPlayStatus";
    private final static String sGetPlayStatusDetail = "getPlayStatusDetail";
    private final static String sGetPlayMode = "getPlayMode";
    private final static String sGetPlaySpeed = "getPlaySpeed";
    private final static String sGetDuration = "getDuration";
    private final static String sGetPosition = "getPosition";
    private final static String sGetVolume = "getVolume";
    private final static String sGetMute = "getMute";
    private final static String sAllowRequest = "allowRequest";
    
    private IHufJS mHufJSHost = null;
    /**
     * Created once in the constructor with the same host object; every recognized name resolves to
     * this one instance, so renderer state is shared by all script calls.
     */
    private UPnPMediaRenderer mUPnPMediaRenderer = null;
    
    /************************************************************************/
	/*	method public UPnPDMRWrapper*/
	/************************************************************************/
    public UPnPDMRWrapper(IHufJS hufJSHost) {
    	mHufJSHost = hufJSHost;
    	mUPnPMediaRenderer = new UPnPMediaRenderer(mHufJSHost);
    }
    
    /************************************************************************/
	/*	method private getUPnPNativeObj*/
	/************************************************************************/
    private Object getUPnPNativeObj(String funcName) {
    	// funcName must be non-null, because equals is called on it at the first check and would
    	// throw NullPointerException.
    	Object objNative = null;
    	// Turns false at the first match so later comparisons are skipped; since every branch
    	// assigns the same renderer, the flag only saves work.
    	boolean bContinue = true;
    	
    	if (funcName.equals(sStartDMR)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sStopDMR)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sUninit)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sRestartDMR)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sGetDMRState)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sModifyDMRName)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sSetPlayState)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sSetPlayStatus)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sSetPlayStatusDetail)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sSetPlayMode)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sSetPlaySpeed)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sSetDuration)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sSetPosition)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sSetMute)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sSetVolume)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sGetPlayState)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sGetPlayStatus)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sGetPlayStatusDetail)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sGetPlayMode)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sGetPlaySpeed)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sGetDuration)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sGetPosition)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sGetVolume)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sGetMute)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	if (bContinue && funcName.equals(sAllowRequest)) {
    		objNative = mUPnPMediaRenderer;
    		bContinue = false;
    	}
    	
    	// Example: "getVolume" first matches at the sGetVolume check and yields the renderer,
    	// while an unlisted name such as "play" matches nothing and yields null.
    	return objNative;
    }
    
    /************************************************************************/
	/*	method public callNativeUPnPMethod*/
	/************************************************************************/
    public String callNativeUPnPMethod(String funcName, String argsJSON) {
    	// argsJSON must be JSON array text, for example ["Living Room"], which becomes a
    	// one-element array holding a String; on a parse failure the trace is printed and a plain
    	// null is returned, not the quoted string that invokeUPnPMethod produces.
    	String strResult = null;
    	Object[] argArray = null;
    	JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(argsJSON);
			int lenArgs = jsonArray.length();
			// For "[]" argArray stays null; Method.invoke accepts null arguments for a
			// parameterless method, so zero-argument calls still work.
			if (lenArgs > 0)
				argArray = new Object[lenArgs];
			for (int i = 0; i < lenArgs; i++)
				argArray[i] = jsonArray.get(i);
			
			strResult = invokeUPnPMethod(funcName, argArray, lenArgs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	    return strResult;
    }
    
    /************************************************************************/
	/*	method private invokeUPnPMethod*/
	/************************************************************************/
    private String invokeUPnPMethod(String funcName, Object argArray[], int lenArgs) {
    	// If lookup fails, the exception is printed and the call still returns a quoted result
    	// built from null. If invocation fails, the exception is printed and null is returned.
    	Method funcObj = null;
    	String strResult = null;
    	Object objNative = getUPnPNativeObj(funcName);
    	
    	if (objNative != null) {
    		try {
    			// getMethod matches parameter types exactly: if the parser returns an Integer for
    			// 5, only a method declared with an Integer parameter is found, not one taking
    			// int.
    			Class<?>[] classArray = new Class<?>[lenArgs];
    			for (int i = 0; i < lenArgs; i++)
    				classArray[i] = argArray[i].getClass();
				// Only public methods of the renderer's class, including inherited ones, can be
				// found this way.
				funcObj = objNative.getClass().getMethod(funcName, classArray);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
    	} else
    		Logger.debug(TAG, "[invokeUPnPMethod] Cannot find mapped UPnP class!");
    	
    	if (funcObj != null) {
    		Object retObj = null;
    		try {
				// InvocationTargetException wraps any exception thrown inside the renderer method
				// itself, and that case also returns null without quoting.
				retObj = funcObj.invoke(objNative, argArray);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return null;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return null;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				return null;
			}
			
    		// A void method or a null return leaves strResult null; otherwise toString is used, so
    		// an Integer 35 becomes "35" before quoting.
    		if (retObj != null)
    			strResult = retObj.toString();
    	}
    	
    	return JSONObject.quote(strResult);
    }
}
