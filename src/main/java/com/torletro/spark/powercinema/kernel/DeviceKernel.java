/*
 * Turns directory requests into calls on a single browse handler and returns a CLDLBrowseResult
 * that carries the caller's ticket. Each operation builds a new argument and result, copies the id
 * into both id and fullId, and turns a no-such-object exception into the NO_SUCH_OBJECT code.
 * browse and search reject a null or empty id with INVALID_ARGUMENT before calling the handler. A
 * helper returns the device's first host address.
 */
package com.torletro.spark.powercinema.kernel;

import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLException;
import com.torletro.spark.directory.ICLDLBrowseHandler;
import com.torletro.spark.utilities.HostInterface;
import com.torletro.spark.utilities.Logger;

import org.json.JSONArray;

/**
 *  Spark Android kernel.
 */
 
public class DeviceKernel {
    private final static String TAG = DeviceKernel.class.getSimpleName();
    /**
     * Set by the public constructor; every operation delegates to it.
     */
    private ICLDLBrowseHandler mCdsBrowseHandler = null;
    
    private int m_port = -1;

    
    /**
     * Private, so code outside this class can only create a kernel by passing a handler.
     */
    private DeviceKernel() {
    }
    
    public DeviceKernel(ICLDLBrowseHandler dirBrowseHandler) {
        mCdsBrowseHandler = dirBrowseHandler;
    }
    
    /**
     * Example: errCode NO_SUCH_OBJECT gives {errCode: "NO_SUCH_OBJECT", result:[]}.
     */
    public String errToJSON(CLDLBrowseResult result) {
        String strJson = "{errCode: \"" + result.errCode + "\", result:[]}";

        return strJson;
    }
    
    /**
     * errCode starts as BROWSE_OK and the handler fills in the result. Example: id "x", index 0
     * and count 1 send id and fullId "x" with range 0 and 1; an empty id never reaches the
     * handler.
     */
    public CLDLBrowseResult browse(String id, int startIndex, int requestCount,String ticket,boolean isSyncGenThumbnail) {
        CLDLBrowseArgument arg = new CLDLBrowseArgument();
        CLDLBrowseResult result = null;
        int si = startIndex;
        int rc = requestCount;

        result = new CLDLBrowseResult();
        result.errCode = "BROWSE_OK";
        result.ticket= ticket ;

        if ((id == null) || (id.length() == 0)) {
            result.errCode = "INVALID_ARGUMENT";
        } else {
            arg.id = id;
            arg.fullId = id;
            arg.startIndex = si;
            arg.returnCount = rc;
            arg.isSyncGenThumbnail = isSyncGenThumbnail;
            try {
                mCdsBrowseHandler.browse(arg, result);
            } catch (CLDLException.CLDLNoSuchObjectException ce) {
                result.errCode = "NO_SUCH_OBJECT";
            }
        }        
        return result;
    }
    
    /**
     * Unlike browse, a null id (JS "0") is passed on. The range is fixed at index 0 and count 1,
     * and the media ids go to the handler as the JSON array.
     */
    public CLDLBrowseResult createObject(String id,JSONArray mediaIds,String ticket){
        CLDLBrowseArgument arg = new CLDLBrowseArgument();
        arg.id = id;
        arg.fullId = id;
        arg.startIndex = 0;
        arg.returnCount = 1;
        CLDLBrowseResult result=new CLDLBrowseResult();
        result.errCode="BROWSE_OK";
        result.ticket=ticket;
        try{
            mCdsBrowseHandler.createObject(arg,mediaIds,result);
        }catch(CLDLException.CLDLNoSuchObjectException e){
            result.errCode="NO_SUCH_OBJECT";
        }
        return result;
    }
    
    /**
     * Same argument setup as createObject; this method sets errCode only on the no-such-object
     * path.
     */
    public CLDLBrowseResult destroyObject(String id, JSONArray mediaIds, String ticket) {
        CLDLBrowseArgument arg = new CLDLBrowseArgument();
        arg.id = id;
        arg.fullId = id;
        arg.startIndex = 0;
        arg.returnCount = 1;
        CLDLBrowseResult result = new CLDLBrowseResult();
        result.ticket = ticket;
        try {
            mCdsBrowseHandler.destroyObject(arg,mediaIds,result);
        } catch (CLDLException.CLDLNoSuchObjectException e) {
            result.errCode = "NO_SUCH_OBJECT";
        }
        return result;
    }
    
    /**
     * Passes the new name with the same single-item argument; as in destroyObject, errCode is set
     * here only when the object is missing.
     */
    public CLDLBrowseResult updateObject(String id, String mediaItemName, String ticket) {
        CLDLBrowseArgument arg = new CLDLBrowseArgument();
        arg.id = id;
        arg.fullId = id;
        arg.startIndex = 0;
        arg.returnCount = 1;
        CLDLBrowseResult result = new CLDLBrowseResult();
        result.ticket = ticket;
        try {
            mCdsBrowseHandler.updateObject(arg, mediaItemName, result);
        } catch (CLDLException.CLDLNoSuchObjectException e) {
            result.errCode = "NO_SUCH_OBJECT";
        }
        return result;
    }

    /**
     * A null or empty startIndex defaults to 0 and a null or empty requestCount to -1; for
     * example, "" and "20" give 0 and 20. A non-numeric string throws NumberFormatException before
     * the handler is reached.
     */
    public CLDLBrowseResult search(String id,String searchCriteria,String startIndex,String requestCount,String ticket){
        int si=0;
        int rc=-1;
        CLDLBrowseArgument arg=null;
        CLDLBrowseResult result=new CLDLBrowseResult();
        result.errCode="BROWSE_OK";
        result.ticket=ticket;
        if((id==null)||(id.length()==0)){
            result.errCode="INVALID_ARGUMENT";
        }else{
            if((startIndex!=null)&&(startIndex.length()>0)){
                si=Integer.valueOf(startIndex);
            }
            if((requestCount!=null)&&(requestCount.length()>0)){
                rc=Integer.valueOf(requestCount);
            }
            arg=new CLDLBrowseArgument();
            arg.id=id;
            arg.fullId=id;
            arg.startIndex=si;
            arg.returnCount=rc;
            try{
                mCdsBrowseHandler.search(arg,searchCriteria,result);
            }catch(CLDLException.CLDLNoSuchObjectException e){
                result.errCode="NO_SUCH_OBJECT";
            }
        }
        return result;
    }
    private String getBaseUrl() {
        String Ip = getPrimaryAddress();
        String port = Integer.toString(m_port);
        String baseUrl;

        baseUrl = "http://" + Ip + ":" + port + "/";

        return baseUrl;
    }

    /**
     * No method in this class changes mStarted from its false default.
     */
    public boolean isStarted() {
        return mStarted;
    }    

    /**
     * Logs every host address but returns only the first one, or an empty string when there are
     * none.
     */
    public String getPrimaryAddress() {
        String [] bindAddresses;
        int nHostAddrs;

        nHostAddrs = HostInterface.getNHostAddresses();

        // Get the IP address of the device as a string, for example, "192.168.1.10".
        bindAddresses = new String[nHostAddrs];
        for ( int n = 0; n < nHostAddrs; n++ ) {
            bindAddresses[n] = HostInterface.getHostAddress(n);
            Logger.debug(TAG, bindAddresses[n]);
        }

        return (nHostAddrs > 0) ? bindAddresses[0] : "" ;
    }
    
    private boolean mStarted = false;
}
