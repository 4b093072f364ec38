/*
 * Routes calls from the JavaScript side, by function name, to one of three native UPnP objects and
 * runs the matching public method by reflection. callNativeUPnPMethod parses a JSON array of
 * arguments and passes them to invokeUPnPMethod. That method picks the target through
 * getUPnPNativeObj, finds a method whose parameter types equal the arguments' runtime classes,
 * invokes it and returns its result as a string. All three targets come from the single UPnPDMC
 * built in the constructor. Failures along the way are printed and give a null result.
 */
package com.torletro.dmc.kernel;

import com.torletro.dmc.json.JSONArray;
import com.torletro.dmc.json.JSONException;
import com.torletro.dmc.spark.utilities.Logger;
import com.torletro.huf.IHufJS;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UPnPDMCWrapper {
    private static final String TAG = "UPnPDMCWrapper";
    private static final String sSendXmlHttpRequest = "sendXmlHttpRequest";
    private static final String sStartPollingRequest = "startPollingRequest";
    private static final String sStopPollingRequest = "stopPollingRequest";
    private static final String sSetDeviceName = "setDeviceName";
    private static final String sStartDiscovery = "startDiscovery";
    private static final String sStopDiscovery = "stopDiscovery";
    private static final String sAddDeviceToAliveMonitor = "addDeviceToAliveMonitor";
    private static final String sRemoveDeviceFromAliveMonitor = "removeDeviceFromAliveMonitor";
    private static final String sEnableHttpServerCallback = "enableHttpServerCallback";
    private static final String sEnableSSDPNotify = "enableSSDPNotify";
    private static final String sDisableSSDPNotify = "disableSSDPNotify";
    private static final String sStartHttpServer = "startHttpServer";
    private static final String sStopHttpServer = "stopHttpServer";

    /**
     * The other three fields are references into this object's parts, taken in the constructor;
     * they are not separate instances.
     */
    public UPnPDMC          mDMC               = null;
    public UPnPHttpServer   mHttpServer        = null;
    public UPnPDiscovery    mUPnPDiscovery     = null;
    public UPnPHttpRequest  mUPnPRequest       = null;


    public UPnPDMCWrapper(IHufJS hufJSHost)
    {
        mDMC = new UPnPDMC(hufJSHost);
        mUPnPRequest = mDMC.mUPnPRequest;
        mUPnPDiscovery = mDMC.mUPnPDiscovery;
        mHttpServer = mDMC.mUPnPDiscovery.m_HttpServer;
    }
    
    /**
     * Names must match exactly, including case; an unknown name gives null, which invokeUPnPMethod
     * logs.
     */
    public Object getUPnPNativeObj(String funcName)
    {
        Object objNative = null;

        if (funcName.equals(sSendXmlHttpRequest) ||
            funcName.equals(sStartPollingRequest) ||
            funcName.equals(sStopPollingRequest) ||
            funcName.equals(sSetDeviceName))
        {
            objNative = mUPnPRequest;
        }
        else if (funcName.equals(sStartDiscovery) ||
                 funcName.equals(sStopDiscovery) ||
                 funcName.equals(sAddDeviceToAliveMonitor) ||
                 funcName.equals(sRemoveDeviceFromAliveMonitor) ||
                 funcName.equals(sEnableHttpServerCallback) ||
                 funcName.equals(sEnableSSDPNotify) ||
                 funcName.equals(sDisableSSDPNotify))
        {
            objNative = mUPnPDiscovery;
        }
        else if (funcName.equals(sStartHttpServer) || 
                 funcName.equals(sStopHttpServer))
        {
            objNative = mHttpServer;
        }

        return objNative;
    }

    public String callNativeUPnPMethod(String funcName, String argsJSON)
    {
        String jsResult = null;

        try 
        {
            // argsJSON must be the text of a JSON array; each element is passed on as the object
            // the parser produced for it.
            JSONArray ja = new JSONArray(argsJSON);
            int lenArgs = ja.length();
            Object argArray[] = null;

            // An empty array leaves argArray null, as invokeUPnPMethod expects for a call with no
            // arguments.
            if (lenArgs > 0)
            {
                argArray = new Object[lenArgs];
            }

            for (int i = 0; i < lenArgs; i++)
            {
                argArray[i] = ja.get(i);
            }

            jsResult = invokeUPnPMethod(funcName, argArray, lenArgs);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsResult;
    }
    
    /**
     * Invoke native UPnP method by Java reflection technique.
     * @param funcName, UPnP method name.
     * @param argArray, array of Java Object. If there is no arguments, please set this parameter to null.
     * @param lenArgs, length of argArray.
     * @return Return value of UPnP method.
     */
    public String invokeUPnPMethod(String funcName, Object[] argArray, int lenArgs)
    {
        Object retObj = null;
        String strResult = null;
        Object objNative = getUPnPNativeObj(funcName);
        Method funcObj = null;

        if (objNative != null) 
        {
            try
            {
                // getMethod needs exact parameter types, so the runtime class of each argument
                // must match the declared type; a boxed Integer, for example, does not match a
                // declared int parameter.
                Class<?> [] classArray = new Class[lenArgs];
                for (int i = 0; i < lenArgs; i++)
                {
                    classArray[i] = argArray[i].getClass(); 
                }

                // Finds public methods only, inherited ones included.
                funcObj = objNative.getClass().getMethod(funcName, classArray);
            }
            catch(SecurityException e)
            {
                e.printStackTrace();
            }
            catch(NoSuchMethodException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            Logger.debug(TAG, "[invokeUPnPMethod] Cannot find mapped UPnP class! funcName = " + funcName);
        }

        // funcObj stays null when the target or the method was not found, so nothing is invoked
        // and the result is null.
        if (funcObj != null) 
        {
            try
            {                   
                retObj = funcObj.invoke(objNative, argArray);    
            }
            catch(IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch(IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch(InvocationTargetException e)
            {
                // Wraps any exception thrown inside the invoked UPnP method.
                e.printStackTrace();
            }

            if (retObj != null)
            {
                // Converts the result with toString(); a void method returns null, so the result
                // stays null.
                strResult = "" + retObj;
            }
        }

        return strResult;
    }
}
