package com.torletro.huf4win32;

import android.app.Activity;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.torletro.huf.IHufJS;
import com.torletro.huf.IHufNativeObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.net.URI;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class HufHandler implements Runnable{
	final static String CRLF = "\r\n"; 
	static final String TAG = HufHandler.class.getSimpleName();
	private static Activity sActivity = null;
	
	private static Object jsCallLock = new Object();
    
	private static Hashtable<String, Object> objTable = new Hashtable<String, Object>();
    public static Vector<String> JSCalls = new Vector<String>();
	
    Socket socket;
	InputStream input;
	OutputStream output;
	BufferedReader br;

    public HufHandler(Socket s) throws Exception {

		socket = s;
		input = s.getInputStream();
		output = s.getOutputStream();
		br = new BufferedReader(new InputStreamReader(s.getInputStream()), 8192);

    }

	public static void runCmd(String strCmd){
		try {
			Runtime.getRuntime().exec(strCmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    public void run() {
        try {
			processRequest();
			
		} catch (Exception e) {
			System.out.println(e);
		}
    }
	
	private static Hashtable<String, String> parseQueryString(String queryString)
	{
		StringTokenizer tokens = new StringTokenizer(queryString, "&");
		Hashtable<String, String> params = new Hashtable<String, String>();
		String token = null;
		
		while(tokens.hasMoreTokens())
		{
			token = tokens.nextToken();
			int equalIdx = token.indexOf('=');
			
			if(equalIdx == -1)
				continue;
			if(token.equalsIgnoreCase("OpenAgent"))
				continue;
			
			String name = token.substring(0, equalIdx);
			
			String value = token.substring(equalIdx+1);
			params.put(name, value);
		}
		
		return params;
	}
	
	private void processRequest() throws Exception {
		String headerLine = null;
		String bodyPost = null;
		
		headerLine = br.readLine();
		
		// a blank request line is ignored and the connection is closed
		if (!headerLine.equals(CRLF) && !headerLine.equals(""))
		{
			StringTokenizer s = new StringTokenizer(headerLine);
			String method = s.nextToken();
			if (method.equals("GET"))
			{
				URI uriObj = new URI(s.nextToken());
				
				if(uriObj.getPath().equals("/checkNativeCallback"))
				{
					String strJScall = CheckJStoCall();
					
					if(strJScall == null) {
						String statusLine = "HTTP/1.0 204 No Content" + CRLF;
						output.write(statusLine.getBytes("UTF8"));
					}
					else {
						String statusLine = "HTTP/1.0 200 OK" + CRLF;
						String contentTypeLine = "Content-Type: application/javascript;charset=UTF-8" + CRLF;
						String contentLengthLine = "Content-Length: " + strJScall.getBytes("UTF8").length + CRLF;
						output.write(statusLine.getBytes("UTF8"));
						output.write(contentTypeLine.getBytes("UTF8"));
						output.write(contentLengthLine.getBytes("UTF8"));
						output.write(CRLF.getBytes("UTF8"));
						output.write(strJScall.getBytes("UTF8"));
					}
				}
				else if(uriObj.getPath().equals("/getFile"))
				{
					String queryString = uriObj.getQuery();
					Log.d(TAG, "/getFile?" + queryString);
					InputStream inputStream = null;
					long fileSize = -1;
					if(queryString.startsWith("content://"))
					{
						Uri uri = Uri.parse(queryString);
						ParcelFileDescriptor pfd = null;
						try {
							pfd = sActivity.getContentResolver().openFileDescriptor(uri, "r");
							fileSize = pfd.getStatSize();
							inputStream = sActivity.getContentResolver().openInputStream(uri);
						} catch (FileNotFoundException e) {
							inputStream = null;
							fileSize = -1;
						} finally {
							if(pfd != null) {
								try {
									pfd.close();
								} catch (IOException e) {
								}
							}
						}
					}
					else
					{
						File file = new File(queryString);
						if(file.exists())
						{
							fileSize = file.length();
							inputStream = new FileInputStream(file);
						}	
					}
					if(inputStream == null || fileSize<=0)
					{
						String statusLine = "HTTP/1.0 404 File Not Found" + CRLF;
						output.write(statusLine.getBytes("UTF8"));
					}
					else
					{
						String statusLine = "HTTP/1.0 200 OK" + CRLF;
						output.write(statusLine.getBytes("UTF8"));
						
						String contentLengthLine = "Content-Length: " + fileSize + CRLF;
						output.write(contentLengthLine.getBytes("UTF8"));
						output.write(CRLF.getBytes("UTF8"));
						
						int read;
						byte[] buffer = new byte[512000];
						while ((read = inputStream.read(buffer)) > 0) {
							output.write(buffer, 0, read);
						}
						inputStream.close();
					}
				}
				else
				{
					String statusLine = "HTTP/1.0 404 File Not Found" + CRLF;
					output.write(statusLine.getBytes("UTF8"));
				}
			}
			else if (method.equals("POST"))
			{
				System.out.println(headerLine);
				
				String strObj = null;
				String strFunc = null;
				URI uri = new URI(s.nextToken());
				
				Hashtable<String, String> qsTable = parseQueryString(uri.getQuery());
				
				int bodyLen = 0;
				strObj = qsTable.get("Object");
				qsTable.remove("Object");
				strFunc = qsTable.get("Function");
				qsTable.remove("Function");
				headerLine = br.readLine();
				
				while (headerLine != null) {
					// get size of POST data
					if (headerLine.startsWith("Content-Length: ")) {
						bodyLen = Integer.parseInt(headerLine
								.replace("Content-Length: ", ""), 10);
						if (bodyLen <= 0) {
							// No Parameters.
							break;
						} else {
							headerLine = br.readLine();
						}
						// if done reading header
					}
					if (bodyLen > 0
							&& (headerLine.equals(CRLF) || headerLine.equals(""))) {
						char[] buf = new char[bodyLen];
						br.read(buf, 0, bodyLen);
						bodyPost = new String(buf);
						break;
					}

					headerLine = br.readLine();
				}
				
				boolean bInvokeSucceed = true;
				String returnString = null;
				
				try {
					returnString = InvokeObjectMethod(strObj, strFunc, bodyPost);
				}catch(Exception e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
					bInvokeSucceed = false;
				}
				
				// <Status line><CRLF>
				// [ Headers ]<CRLF>
				// <CRLF>
				// [ Data ]

				String serverLine = "Server: Huf.pal WIN32 Server" + CRLF;
				String statusLine;
				if(bInvokeSucceed)
					statusLine = "HTTP/1.0 200 OK" + CRLF;
				else
					statusLine = "HTTP/1.0 404 Not Found" + CRLF;
				
				String contentTypeLine = "Content-type: text/plain;charset=UTF-8"
						+ CRLF;
				String contentLengthLine = "Content-Length: ";
				contentLengthLine += (bInvokeSucceed && returnString != null) ? returnString
						.getBytes("UTF8").length
						: 0;
				contentLengthLine += CRLF;

				output.write(statusLine.getBytes("UTF8"));
				output.write(serverLine.getBytes("UTF8"));
				output.write(contentTypeLine.getBytes("UTF8"));
				output.write(contentLengthLine.getBytes("UTF8"));
				output.write(CRLF.getBytes("UTF8"));

				if (returnString != null) {
					output.write(returnString.getBytes("UTF8"));
				}
			}
			else {
				System.out.println("Unexpect request, probably Chrome is not launched by hufhost, please close current chrome browser!");
	            Runtime.getRuntime().exit(0);
			}
		}

	
		try
		{
			output.close();
			br.close();
	        socket.close();
		}
		catch (Exception e)
		{
		}
	}
	
    private String InvokeObjectMethod(String objName, String funcName, String argsJSON) throws Exception{
    	String retString = null;
        Object objNative = objTable.get(objName);
      
        if(objNative == null)
            throw new Exception("Native Object Not Found");
  
        JSONArray jsonArray = new JSONArray(argsJSON);
        int i;
        int lenArgs = jsonArray.length();
        Class<?> classArray[] = null;
        Object argArray[] = null;
        
        if(lenArgs > 0)
            classArray = new Class<?>[lenArgs];        
        if(lenArgs > 0)
            argArray = new Object[lenArgs];
        
        for(i=0;i<lenArgs;i++) {              
            Class<?> classObject = jsonArray.get(i).getClass();       
            if(classObject == JSONArray.class) {
                JSONArray array = (JSONArray)jsonArray.get(i);
                if(array.get(0).getClass() != String.class)
                    throw new UnsupportedOperationException();
                classArray[i] = String[].class;
                argArray[i] = new String[array.length()];
                for(int j=0;j<array.length();j++)
                    ((String[])argArray[i])[j] = (String)array.get(j);
            }
            else {
	            if(classObject == Boolean.class)
	                classArray[i] = Boolean.TYPE;
	            else if(classObject == Byte.class)
	                classArray[i] = Byte.TYPE;
	            else if(classObject == Character.class)
	                classArray[i] = Character.TYPE;
	            else if(classObject == Short.class)
	                classArray[i] = Short.TYPE;
	            else if(classObject == Integer.class)
	                classArray[i] = Integer.TYPE;
	            else if(classObject == Long.class)
	                classArray[i] = Long.TYPE;
	            else if(classObject == Float.class)
	                classArray[i] = Float.TYPE;
	            else if(classObject == Double.class)
	                classArray[i] = Double.TYPE;
	            else
	                classArray[i] = classObject;
              	
               	argArray[i] = jsonArray.get(i);
            }
        }
        
        // drawImage takes its arguments 1 to 5 as floats
        if(funcName.compareTo("drawImage") == 0)
        {
        	 classArray[1] = Float.TYPE;
        	 argArray[1] = (Float) Float.parseFloat(argArray[1].toString());
        	 
        	 classArray[2] = Float.TYPE;
        	 argArray[2] = (Float) Float.parseFloat(argArray[2].toString());
        	 
        	 classArray[3] = Float.TYPE;
        	 argArray[3] = (Float) Float.parseFloat(argArray[3].toString());
        	 
        	 classArray[4] = Float.TYPE;
        	 argArray[4] = (Float) Float.parseFloat(argArray[4].toString());
        	 
        	 classArray[5] = Float.TYPE;
        	 argArray[5] = (Float) Float.parseFloat(argArray[5].toString());
        	 
        }

        Object retObj= objNative.getClass()
                           .getMethod(funcName,classArray)
                           .invoke(objNative,argArray);
            
        if(retObj != null)
        	retString = "" + retObj;
            
        return retString;
        
    }
    
    public static void addJavascriptInterface(Object objNative, String objName) {
        objTable.put(objName, objNative);
    }

    public static String loadPlugins() {
        StringBuilder sb = new StringBuilder(1048576);
        for (Map.Entry<String, Object> entry : objTable.entrySet()) {
            String objName = entry.getKey();
            Object objNative = entry.getValue();
            if(objName.equals("HUFPALCORE"))
                continue;
            sb.append("window.").append(objName).append("={};");
            Method[] methods = objNative.getClass().getMethods();
            for(int i=0;i<methods.length;i++) {
                // exclude methods without public modifier
                if ((methods[i].getModifiers() & Modifier.PUBLIC) == 0) {            
                    continue;
                }
                sb.append("window.").append(objName).append(".").append(methods[i].getName());
                sb.append("=function(){");
                sb.append("return huf.callNative(\"").append(objName).append("\",");
                sb.append("\"").append(methods[i].getName()).append("\",");
                sb.append("$A(arguments));};");
            }
        }
        return sb.toString();
    }

    public static void setup(Activity a, IHufJS callback) {
		IHufNativeObject obj = new HufCore();
		obj.OnCreate(callback);
		HufHandler.addJavascriptInterface(obj, "HUFPALCORE");
		sActivity = a;
    }

    private static String CheckJStoCall() {
		String strJS = null;
		
		if(!JSCalls.isEmpty())
		{
			strJS = JSCalls.remove(0);
		}
		
    	return strJS;
    }

    public static void CallJSFunction(String func, String[] params)
    {
    	String codeJS = "(function() {try { " + func +"(";
		
		int num_params = params.length;
		
		for(int i = 0; i < num_params; i++)
		{
			if(i > 0)
				codeJS += ",";
			
			codeJS += JSONObject.quote(params[i]);
		}
			
		codeJS += "); } catch(e){console.log(e.description)}}).defer()";

	    synchronized(jsCallLock) {
	    	JSCalls.add(codeJS);
	    }
    }
    
    public static void ExcuteJS(String codeJavaScript)
    {
		JSCalls.add("try { " + codeJavaScript + " } catch(e){console.log(e.description)}");
    }
    
    /**
     * Percent-encodes every character that is not a letter or digit,
     * using %uXXXX for characters above 0xFF.
     */
    public static String escape(String src)
    {
        int i;
        char j;
        StringBuffer tmp = new StringBuffer();
        tmp.ensureCapacity(src.length()*6);
        for (i=0; i<src.length(); i++)
        {
            j = src.charAt(i);
            if (Character.isDigit(j) || Character.isLowerCase(j) ||
                Character.isUpperCase(j))
              tmp.append(j);
            else if (j<256)
            {
                tmp.append("%");
                if (j<16)
                  tmp.append("0");
                tmp.append(Integer.toString(j,16));
            }
            else
            {
                tmp.append("%u");
                tmp.append(Integer.toString(j,16));
            }
        }
        return tmp.toString();
    }

    public static Activity getActivity() {
        return HufHandler.sActivity;
    }
}
