/*
 * Bridges string calls from the JS host to one UPnPMediaServer. callNativeUPnPMethod parses the
 * arguments from a JSON array into an Object array, and invokeUPnPMethod matches the function name
 * against fixed names, casts the elements it needs by position, and calls the media server.
 * Getters return their value as a string, other calls return null, and a parse error or an unknown
 * name also returns null.
 */
package com.torletro.dms.kernel;

import com.torletro.dms.json.JSONArray;
import com.torletro.dms.json.JSONException;
import com.torletro.huf.IHufJS;

public class UPnPDMSWrapper
{
    private IHufJS mHufJSHost = null;
    private UPnPMediaServer mUPnPMediaServer = null;
    
    public UPnPDMSWrapper (IHufJS hufJSHost)
    {
        mHufJSHost = hufJSHost;
        // One media server per wrapper, created with the same JS host that the wrapper was given.
        mUPnPMediaServer = new UPnPMediaServer (mHufJSHost);
    }
    
    /**
     * Example: funcName "startDMS" with argsJSON ["Living Room","cb"] passes "Living Room" as the
     * server name and "cb" as the callback.
     */
    public String callNativeUPnPMethod (String funcName, String argsJSON)
    {
        String result = null;
        
        try
        {
            // Input that is not a JSON array throws JSONException, which is printed below and
            // turns into a null result.
            JSONArray jsonArray = new JSONArray (argsJSON);
            
            int lenArgs = jsonArray.length ();
            
            // Stays null for an empty array, so only names that read no argument, such as stopDMS,
            // stopHTTPServer, blockAll, getDMSStatus or uninit, can be called with [].
            Object[] argArray = null;
            
            if (lenArgs > 0)
            {
                argArray = new Object[lenArgs];
            }
                        
            for (int i = 0; i < lenArgs; i ++)
            {
                // Elements keep their JSON types, so positions that are cast to Boolean must hold
                // JSON true or false.
                argArray[i] = jsonArray.get (i);
            }
            
            result = invokeUPnPMethod (funcName, argArray, lenArgs);
            
        }
        catch (JSONException e)
        {
            // Only JSONException is caught; a ClassCastException or an index error from
            // invokeUPnPMethod reaches the caller.
            e.printStackTrace ();
        }
        
        return result;
    }
    
    private static final String sStartDMS = "startDMS";
    private static final String sStopDMS = "stopDMS";
    private static final String sStartHTTP = "startHTTPServer";
    private static final String sStopHTTP = "stopHTTPServer";
    private static final String sModifyServerName = "modifyServerName";
    private static final String sRestartDMS = "restartDMS";
    private static final String sSetShareVideo = "setShareVideo";
    private static final String sSetShareAudio = "setShareAudio";
    private static final String sSetShareImage = "setShareImage";
    private static final String sGetShareVideo = "getShareVideo";
    private static final String sGetShareAudio = "getShareAudio";
    private static final String sGetShareImage = "getShareImage";
    private static final String sAllowDevice = "allowDevice";
    private static final String sBlockDevice = "blockDevice";
    private static final String sSetAutoAllow = "setAutoAllow";
    private static final String sIsAutoAllowAccess = "isAutoAllowAccess";
    private static final String sBlockAll = "blockAll";
    private static final String sGetAccessControlList = "getAccessControlList";
    private static final String sGetLocalPlayToUri = "getLocalPlayToUri";
    private static final String sGetLocalAlbumArtUri = "getLocalAlbumArtUri";
    private static final String sGetDMSStatus = "getDMSStatus";
    private static final String sGetHTTPServerStatus = "getHTTPServerStatus";
    private static final String sAllowRequest = "allowRequest";
    private static final String sUninit = "uninit";
    
    /**
     * A name that matches no constant invokes nothing and returns null, as do all the setters and
     * actions.
     */
    private String invokeUPnPMethod (String funcName, Object[] argArray, int lenArgs)
    {
        String retStr = null;
        
        if (funcName.equals (sStartDMS))
        {
            // toString on the element, so a JSON number or boolean is accepted here as its text
            // form.
            String serverName = argArray[0].toString ();
            String callbackJS = argArray[1].toString ();
            mUPnPMediaServer.startDMS (serverName, callbackJS);
        }
        else if (funcName.equals (sStopDMS))
        {
            mUPnPMediaServer.stopDMS ();
        }
        else if (funcName.equals (sStartHTTP))
        {
            String callbackJS = argArray[0].toString ();
            // The second element must be a JSON boolean; a string such as "true" fails the cast.
            Boolean startSSDPDevice = (Boolean) argArray[1];
            mUPnPMediaServer.startHTTPServer (callbackJS, startSSDPDevice);
        }
        else if (funcName.equals (sStopHTTP))
        {
            mUPnPMediaServer.stopHTTPServer ();
        }
        else if (funcName.equals (sModifyServerName))
        {
            String serverName = argArray[0].toString ();
            mUPnPMediaServer.modifyServerName (serverName);
        }
        else if (funcName.equals (sRestartDMS))
        {
            String serverName = argArray[0].toString ();
            mUPnPMediaServer.restartDMS (serverName);
        }
        else if (funcName.equals (sSetShareVideo))
        {
            Boolean bShareVideo = (Boolean) argArray[0];
            mUPnPMediaServer.setShareVideo (bShareVideo);
        }
        else if (funcName.equals (sSetShareAudio))
        {
            Boolean bShareAudio = (Boolean) argArray[0];
            mUPnPMediaServer.setShareAudio (bShareAudio);
        }
        else if (funcName.equals (sSetShareImage))
        {
            Boolean bShareImage = (Boolean) argArray[0];
            mUPnPMediaServer.setShareImage (bShareImage);
        }
        else if (funcName.equals (sGetShareVideo))
        {
            // The argument is a default that is handed to the server's getter.
            Boolean bDefaultShareVideo = (Boolean) argArray[0];
            Boolean retObj = mUPnPMediaServer.getShareVideo (bDefaultShareVideo);
            // String concatenation turns the Boolean into "true" or "false", or "null" if the
            // getter returned null.
            retStr = "" + retObj;
        }
        else if (funcName.equals (sGetShareAudio))
        {
            Boolean bDefaultShareAudio = (Boolean) argArray[0];
            Boolean retObj = mUPnPMediaServer.getShareAudio (bDefaultShareAudio);
            retStr = "" + retObj;
        }
        else if (funcName.equals (sGetShareImage))
        {
            Boolean bDefaultShareImage = (Boolean) argArray[0];
            Boolean retObj = mUPnPMediaServer.getShareImage (bDefaultShareImage);
            retStr = "" + retObj;
        }
        else if (funcName.equals (sAllowDevice))
        {
            String mac = argArray[0].toString ();
            mUPnPMediaServer.allowDevice (mac);
        }
        else if (funcName.equals (sBlockDevice))
        {
            String mac = argArray[0].toString ();
            mUPnPMediaServer.blockDevice (mac);
        }
        else if (funcName.equals (sSetAutoAllow))
        {
            Boolean bEnable = (Boolean) argArray[0];
            mUPnPMediaServer.setAutoAllow (bEnable);
        }
        else if (funcName.equals (sIsAutoAllowAccess))
        {
            Boolean retObj = mUPnPMediaServer.isAutoAllowAccess ();
            // Takes no argument, so an empty array works here.
            retStr = "" + retObj;
        }
        else if (funcName.equals (sBlockAll))
        {
            mUPnPMediaServer.blockAll ();
        }
        else if (funcName.equals (sGetAccessControlList))
        {
            String callbackJS = argArray[0].toString ();
            // The list is not returned here; the callback name is handed to the server instead.
            mUPnPMediaServer.getAccessControlList (callbackJS);
        }
        else if (funcName.equals (sGetLocalPlayToUri))
        {
            String mediaType = argArray[0].toString ();
            String id = argArray[1].toString ();
            // The only calls besides the status getters whose result string is returned unchanged
            // to the JS host.
            retStr = mUPnPMediaServer.getLocalPlayToUri (mediaType, id);
        }
        else if (funcName.equals (sGetLocalAlbumArtUri))
        {
            String mediaType = argArray[0].toString ();
            String id = argArray[1].toString ();
            retStr = mUPnPMediaServer.getLocalAlbumArtUri (mediaType, id);
        }
        else if (funcName.equals (sGetDMSStatus))
        {
            retStr = mUPnPMediaServer.getDMSStatus ();
        }
        else if (funcName.equals (sGetHTTPServerStatus))
        {
            retStr = mUPnPMediaServer.getHTTPServerStatus ();
        }
        else if (funcName.equals (sAllowRequest))
        {
            Boolean bAllow = (Boolean) argArray[0];
            // Must be a JSON boolean, like every other Boolean argument.
            mUPnPMediaServer.allowRequest (bAllow);
        }
        else if (funcName.equals (sUninit))
        {
            // Nothing here stops the wrapper from being called after uninit.
            mUPnPMediaServer.uninit ();
        }
        
        return retStr;
    }
}
