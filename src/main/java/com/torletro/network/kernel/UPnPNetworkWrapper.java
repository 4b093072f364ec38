package com.torletro.network.kernel;

import android.content.Context;

import com.torletro.network.json.JSONArray;
import com.torletro.network.json.JSONException;
import com.torletro.networkinfo.NetworkInfoAPI;

/**
 * Wraps the network info APIs behind a single entry point
 * that takes a method name and its arguments as a JSON string.
 */
public class UPnPNetworkWrapper {

	private NetworkInfoAPI mNetworkInfoApi = null;

	/**
	 * The constructor.
	 */
	public UPnPNetworkWrapper(Context context) {
		mNetworkInfoApi = new NetworkInfoAPI(context);
	}

    /**
     * Invokes the network info method with the given name.
     * @param func the name of the method to invoke
     * @param argsJSON arguments of the function that wish to invoke. It must be a JSON string.
     * @return The result of the method, or null if the method is unknown or the arguments can't be parsed.
     */
    public String callNativeUPnPMethod(String func, String argsJSON) {

        String retStr = null;
        try {
            // Malformed JSON returns null here, before func is even looked at.
            JSONArray argsArray = new JSONArray(argsJSON);
            int lenArgs = argsArray.length();
            Object[] argArray = null;
            // For an empty array, argArray stays null and the loop below never runs.
            if (lenArgs > 0) {
                argArray = new Object[lenArgs];
            }
            for (int iIdx = 0; iIdx < lenArgs; iIdx++) {
                argArray[iIdx] = argsArray.get(iIdx);
            }

            retStr = invokeUPnPMethod(func, argArray, lenArgs);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return retStr;
    }

    private String invokeUPnPMethod(
        String func,
        Object[] argArray,
        int lenArgs) {

        String retStr = null;
        // Names match exactly and case-sensitively. An unknown name returns null, and a null func
        // throws.
        if (func.equals("getIpAddress")) {
            retStr = mNetworkInfoApi.getIpAddress();
        }
        else if (func.equals("getMacAddress")) {
            retStr = mNetworkInfoApi.getMacAddress();
        }
        else if (func.equals("getSSID")) {
            retStr = mNetworkInfoApi.getSSID();
        }
        else if (func.equals("getDefaultGateway")) {
            retStr = mNetworkInfoApi.getDefaultGateway();
        }

        return retStr;
	}
}
