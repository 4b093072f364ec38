/*
 * Runs the device side of the media server: it keeps the stored device description with its UDN
 * and friendly name, owns the ContentDirectory and ConnectionManager services, and dispatches
 * incoming HTTP work. SOAP actions are routed by control URL, subscribe, renew and unsubscribe
 * requests by event URL, and plain requests go either to the content directory for media or to
 * description and icon files. Share flags persist through a PreferencesManager, and device access
 * checks go through an AccessControl. Services, identity and root URL are static, so they are
 * shared by all instances and reset clears them.
 */
package com.torletro.dms.kernel;

import com.torletro.dms.spark.http.HTTPRequest;
import com.torletro.dms.spark.http.HTTPResponse;
import com.torletro.dms.spark.soap.SOAPResponse;
import com.torletro.dms.spark.upnp.UPnP;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.event.Subscriber;
import com.torletro.dms.spark.upnp.event.Subscription;
import com.torletro.dms.spark.upnp.event.SubscriptionRequest;
import com.torletro.dms.spark.upnp.event.SubscriptionResponse;
import com.torletro.dms.spark.utilities.FileUtil;
import com.torletro.dms.spark.utilities.Logger;
import com.torletro.dms.spark.utilities.MiscUtils;
import com.torletro.dms.spark.utilities.PreferencesManager;
import com.torletro.huf.IHufJS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

public class DMSEngine
{
	public static final String TAG = "DMSEngine";
	//Root URI of the resources. The path after the root URI follows the UPnP service hierarchy.
	public static final String sRootURI = "/";
	//Asset folder holding the device and service descriptions.
	public static final String sRootPath = "description/";
	/**
	 * One name serves two files: the template asset under description/ and the edited copy saved
	 * as an internal file.
	 */
	public final static String	sDeviceFilename					       = "DMS.xml";
	public static final String sSCPDName                               = "scpd.xml";
	public static final String sLargePNGIconName					   = "Root_MediaServer_LRG.PNG";
	public static final String sSmallPNGIconName					   = "Root_MediaServer_SML.PNG";
	public static final String sLargeJPGIconName					   = "Root_MediaServer_LRG.JPG";
	public static final String sSmallJPGIconName					   = "Root_MediaServer_SML.JPG";
	private final static String sPreferenceName                        = "DMS-Setting";
	private final static String sShareVideo								= "ShareVideo";
	private final static String sShareAudio								= "ShareAudio";
	private final static String sShareImage								= "ShareImage";

	/**
	 * These static fields are replaced by each new engine and cleared by reset.
	 */
	private static ConnectionManager m_CMS			    = null;
	private static ContentDirectory  m_CDS				= null;
	private static IHufJS			 m_HufJS		    = null;	
	private static PreferencesManager mPreference		= null;
	private static String	  		 m_RootURL			= "";
	private static String     		 m_uuid             = "";
    private static String   		 m_name             = "";
    private static AccessControl     m_AccessManager	= null;
    	
    /**
     * Default to true, and the constructor replaces them with any stored preference values.
     */
    public boolean m_bShareVideo = true;
    public boolean m_bShareAudio = true;
    public boolean m_bShareImage = true;
    
	/**
	 * Tag text located with indexOf, so element values are found by plain string search without
	 * any XML parsing.
	 */
	private final static String sUDNBegin = "<UDN>";
	private final static String sUDNEnd = "</UDN>";
	
	private final static String sFriendlyNameBegin = "<friendlyName>";
	private final static String sFriendlyNameEnd = "</friendlyName>";

	/**
	 * The order of steps matters: m_name and m_HufJS must be set before initDevice, which reads
	 * both, and the services are built only after the UUID and name are known.
	 */
	public DMSEngine (String serverName, IHufJS hufJs, AccessControl accessMgr)
	{
		m_name = serverName;
		m_HufJS = hufJs;
		initDevice();

		m_CDS = new ContentDirectory(m_HufJS, this);
		m_CMS = new ConnectionManager(m_HufJS, this);
		
		mPreference = new PreferencesManager(m_HufJS.getActivity(), sPreferenceName);
		
		// Each lookup passes the current true value as its default, so a key that has never been
		// saved leaves sharing on.
		m_bShareVideo = mPreference.getPreferencesBoolean(sShareVideo, m_bShareVideo);
		m_bShareAudio = mPreference.getPreferencesBoolean(sShareAudio, m_bShareAudio);
		m_bShareImage = mPreference.getPreferencesBoolean(sShareImage, m_bShareImage);
		
		m_AccessManager = accessMgr;
	}
	
	/**
	 * The preferences and the access manager are kept, and once m_HufJS is null the description
	 * load and save methods do nothing.
	 */
	public void reset ()
	{
		m_RootURL = "";
		m_HufJS = null;
		m_uuid = "";
        m_name = "";
        
		if (m_CDS != null) {
			m_CDS.stop();
			m_CDS = null;			
		}

		if (m_CMS != null) {
			m_CMS.stop();
			m_CMS = null;
		}
	}	
	
	public void setRootURL(String address, String port){
		m_RootURL = "";
		
		if (!"".equals(address)) {
			m_RootURL = m_RootURL.concat(address);
			if (!"".equals(port)) {
				m_RootURL = m_RootURL.concat(":").concat(port);
			}
			else
				m_RootURL = m_RootURL.concat(":").concat("80");
			
			m_RootURL = m_RootURL.concat("/");
			
			Logger.debug(TAG, "[setRootURL] DMS Location: http://" + m_RootURL);
		}
	}
	
	public String getRootURL(){
		return m_RootURL;
	}
	
	/**
	 * The value is saved before the field is updated, so the stored setting and the in-memory flag
	 * match after the call.
	 */
	public void setShareVideo(boolean bShareVideo)
	{
		mPreference.setPreferencesBoolean(sShareVideo, bShareVideo);
		mPreference.savePreferences();
		this.m_bShareVideo = bShareVideo;
	}
	
	public void setShareAudio(boolean bShareAudio)
	{
		mPreference.setPreferencesBoolean(sShareAudio, bShareAudio);
		mPreference.savePreferences();
		this.m_bShareAudio = bShareAudio;
	}
	public void setShareImage(boolean bShareImage)
	{
		mPreference.setPreferencesBoolean(sShareImage, bShareImage);
		mPreference.savePreferences();
		this.m_bShareImage = bShareImage;
	}
	
	/**
	 * These return the stored flag, and their argument does not affect the result.
	 */
	public boolean getShareVideo(boolean defaultShareVideo){
		return m_bShareVideo;
	}
	
	public boolean getShareAudio(boolean defaultShareAudio){
		return m_bShareAudio;
	}
	
	public boolean getShareImage(boolean defaultShareImage){
		return m_bShareImage;
	}

    /**
     * A new UUID is made and the asset template filled in when there is no saved description, and
     * also when the saved one is empty. Otherwise the UDN is read back from the saved copy, so the
     * device keeps the same identity across runs.
     */
    public void initDevice()
    {
        if((m_HufJS==null)||(!MiscUtils.existedInternalFile(m_HufJS.getActivity(),sDeviceFilename))){
            m_uuid = "uuid:"+UPnP.createUUID();
            updateDeviceDescription();
        }
        else{
            byte[] byteDevice = loadDeviceDescription();            
            if(byteDevice.length>0){
                StringBuilder strDevice = new StringBuilder(new String(byteDevice));
                int idxBegin = strDevice.indexOf(sUDNBegin);
                if(idxBegin!=-1){
                    idxBegin += sUDNBegin.length();
                    int idxEnd = strDevice.indexOf(sUDNEnd,idxBegin);
                    // An empty UDN element, where the end tag sits right at idxBegin, is not taken
                    // as the UUID.
                    if(idxBegin!=idxEnd){
                        m_uuid = strDevice.substring(idxBegin, idxEnd);
                    }
                }
                
                // Rewrites the friendly name in the saved copy with the current name, or with the
                // default name when the current one is empty.
                modifyServerName(m_name);
            }else{
                m_uuid = "uuid:"+UPnP.createUUID();
                updateDeviceDescription();
            }
        }
    }
    
	/**
	 * Fills the asset template and saves it as the internal description. The UDN is written only
	 * when the template's UDN element is empty, while the friendly name replaces whatever lies
	 * between its tags.
	 */
	public void updateDeviceDescription()
    {
        byte[] byteDevice = loadURIFile(sDeviceFilename);
        if((byteDevice==null)||(byteDevice.length==0))
            return;
        StringBuilder strDevice = new StringBuilder(new String(byteDevice));
        int idxBegin;
        int idxEnd;
        if(m_uuid!=""){
            idxBegin = strDevice.indexOf(sUDNBegin);
            if(idxBegin!=-1){
                idxBegin += sUDNBegin.length();
                idxEnd = strDevice.indexOf(sUDNEnd,idxBegin);
                if( (idxEnd!=-1) && (idxEnd==idxBegin))
                    strDevice.replace(idxBegin, idxEnd, m_uuid);
            }
        }
        if( (m_name!=null) && !"".equals(m_name) ){
            idxBegin = strDevice.indexOf(sFriendlyNameBegin);
            if(idxBegin!=-1){
                idxBegin += sFriendlyNameBegin.length();
                idxEnd = strDevice.indexOf(sFriendlyNameEnd, idxBegin);
                if( (idxEnd!=-1) && (idxEnd>=idxBegin))			
                    strDevice.replace(idxBegin, idxEnd, m_name);
            }
        }
        
		// UTF-8 is always present in Java, so the fallback to the platform charset is only there
		// to satisfy the checked exception.
		try {
			byteDevice = strDevice.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			byteDevice = strDevice.toString().getBytes();
		}
		
        saveDeviceDescription(byteDevice);
    }
	
    /**
     * Change server name and save the updated device description.
     */
    public void modifyServerName(String serverName) {
        if(serverName==null || serverName.length()==0)
            serverName = "Android MediaServer";
        m_name = serverName;

        byte[] byteDevice = loadDeviceDescription();
        StringBuilder strDevice = new StringBuilder(new String(byteDevice));
        
        int idxBegin;
        int idxEnd;
        
        idxBegin = strDevice.indexOf(sFriendlyNameBegin);
        if (idxBegin != -1) {
            idxBegin += sFriendlyNameBegin.length();
            idxEnd = strDevice.indexOf(sFriendlyNameEnd, idxBegin);
            if (idxEnd != -1){
                strDevice.replace(idxBegin, idxEnd, serverName);
            }
        }
        
		try {
			byteDevice = strDevice.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			byteDevice = strDevice.toString().getBytes();
		}
		
		saveDeviceDescription(byteDevice);
    }

    /**
     * Nothing is written without data or without an activity context.
     */
    public void saveDeviceDescription(byte[] byteData){
        if( (byteData!=null) && (m_HufJS!=null) ){
            MiscUtils.saveAsInternalFile(m_HufJS.getActivity(), sDeviceFilename, byteData);
        }
    }

	public String getUUID(){
	    return m_uuid;
	}
	
	public String getName(){
		return m_name;
	}
	
	public boolean isDiscoveryFileURI(String uri)
	{
		return isDeviceDescriptionURI(uri) || isSCPDURI(uri) ||
				uri.endsWith(sLargePNGIconName)||uri.endsWith(sSmallPNGIconName)||uri.endsWith(sLargeJPGIconName)||uri.endsWith(sSmallJPGIconName);
	}
	
	public boolean isDeviceDescriptionURI (String uri)
	{		
		// Only the bare root "/" maps to the device description.
		return uri.equals(sRootURI);
	}
	
	public boolean isSCPDURI (String uri)
	{		
		// Any occurrence of scpd.xml has to start at or before length minus 8, so the backward
		// search starting there finds it wherever it sits in the URI. The length check covers URIs
		// shorter than the name.
		int suffixIndex = (uri.length() >= sSCPDName.length()) ? uri.lastIndexOf(sSCPDName, uri.length() - sSCPDName.length() ) : -1;			
		return suffixIndex != -1;
	}
	
	public byte[] loadDeviceDescription ()
	{
		if (m_HufJS == null)
			return new byte[0];
		
		return FileUtil.load(MiscUtils.loadInternalFile(m_HufJS.getActivity(), sDeviceFilename));
	}
	
	public byte[] loadURIFile (String uri)
	{
		// For example, "/MediaServer_ConnectionManager/scpd.xml" becomes
		// "description/MediaServer_ConnectionManager/scpd.xml".
		final String filename = sRootPath.concat(uri.startsWith("/") ? uri.substring(1, uri.length()) : uri);
		
		// Requests such as "/../secret" resolve outside description/ and get an empty result,
		// which callers treat as not found.
		if (!isUnderRootPath(filename))
			return new byte[0];
		
		// On Android the file is read from the app assets; elsewhere it is read from disk relative
		// to the working directory.
		if (MiscUtils.isOSAndroid()) { 
			if (m_HufJS != null) {
				InputStream is = MiscUtils.getAssetFileStream(m_HufJS.getActivity(), filename);
				if (is != null) {
					return FileUtil.load(is);
				}
			}
		}
		else  {
			if (FileUtil.isFileExist(filename)) {
				return FileUtil.load(filename);
			}
		}
    		
		return new byte[0];
	}
	
	private static boolean isUnderRootPath (String filename)
	{
		try {
			String base = new File(sRootPath).getCanonicalPath();
			String target = new File(filename).getCanonicalPath();
			// The separator is appended so that a sibling directory such as "descriptionX" does
			// not pass the prefix test, and the base directory itself does not pass either.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	public boolean isValidControlURL (String controlURL)
	{				
		// Drops the leading "/" before the comparison, so "/MediaServer_ContentDirectory/control"
		// matches.
		String truncatedControlURL = controlURL.substring(DMSEngine.sRootURI.length(), controlURL.length());
		
		return ( truncatedControlURL.equals("MediaServer_ContentDirectory/control")		||
				 truncatedControlURL.equals(ConnectionManager.controlURL));
	}	
	
	private Service getServiceByControlURL (String controlURL)
	{				
		String truncatedControlURL = controlURL.substring(DMSEngine.sRootURI.length(), controlURL.length());
		
		if (truncatedControlURL.equals("MediaServer_ContentDirectory/control"))
			return m_CDS;
		else if (truncatedControlURL.equals(ConnectionManager.controlURL))
			return m_CMS;
		else
			return null;	
	}	
	
	private Service getServiceByEventSubURL (String eventSubURL)
	{				
		String truncatedEventSubURL = eventSubURL.substring(DMSEngine.sRootURI.length(), eventSubURL.length());
		
		if (truncatedEventSubURL.equals("MediaServer_ContentDirectory/event"))
			return m_CDS;
		else if (truncatedEventSubURL.equals(ConnectionManager.eventSubURL))
			return m_CMS;
		else
			return null;			
	}
	
	public void setAccessManager(AccessControl accessManager)
	{
		m_AccessManager = accessManager;
	}

	public void allowRequest (boolean allowed)
	{
		if (m_CDS != null)
			m_CDS.invokeAccessReq (allowed);		
	}
	
	/**
	 * Without an access manager these helpers return "" or false, or do nothing.
	 */
	protected String getMacFromIP(String ip)
	{
		return (m_AccessManager == null) ? "" : m_AccessManager.getMacFromCachedARP(ip);
	}
	
	protected boolean isAllowedDevice (String mac)
	{
		return (m_AccessManager == null) ? false : m_AccessManager.isAllowedMac(mac);
	}
	
	protected void addToAllowList (String mac)
	{
		if (m_AccessManager != null)
			m_AccessManager.allowDevice(mac);
	}
	
	/* SOAP Action List */
	public void soapActionRecieved (HTTPRequest soapReq)
	{		
		String controlURL = soapReq.getURI();
		// An unknown control URL gets a bare 400 reply; otherwise the service executes the action
		// and sends the reply itself.
		Service requestService = getServiceByControlURL(controlURL);
		if (requestService == null) {
			soapBadActionRecieved(soapReq);
		}
		else {
			ActionRequest ctlReq = new ActionRequest(soapReq);
			requestService.executeAction(ctlReq);
		}
	}
	
	private void soapBadActionRecieved (HTTPRequest soapReq)
	{
		SOAPResponse soapRes = new SOAPResponse();
		// Bad request
		soapRes.setStatusCode(400);
		soapReq.post(soapRes);
	}
	
	/* Event Subscribe List */
	public void upnpSubscriptionRecieved (SubscriptionRequest subReq)
	{
		String uri = subReq.getURI();		
		
		Service service = getServiceByEventSubURL(uri);
		
		// The order of tests decides the case: an unsubscribe request with a SID is handled before
		// the callback test, a callback means a new subscription, and a SID alone means a renewal.
		// A request with neither gets 412.
		if (service == null)
			subReq.returnBadRequest();
		else if ((subReq.hasCallback() == false) && (subReq.hasSID() == false))
			upnpBadSubscriptionRecieved (subReq, 412);
		else if (subReq.isUnsubscribeRequest() == true)
			eventUnsubscriptionRecieved (service, subReq);
		else if (subReq.hasCallback() == true)
			eventNewSubscriptionRecieved (service, subReq);
		else if (subReq.hasSID() == true)
			eventRenewSubscriptionRecieved (service, subReq);
		else
			upnpBadSubscriptionRecieved (subReq, 412);
	}
	
	private void upnpBadSubscriptionRecieved (SubscriptionRequest subReq, int code)
	{
		SubscriptionResponse subRes = new SubscriptionResponse();
		subRes.setErrorResponse(code);
		subReq.post(subRes);
	}
	
	private void eventNewSubscriptionRecieved (Service service, SubscriptionRequest subReq)
	{
		String callback = subReq.getCallback();
		
		try {
			// The URL is parsed only to reject a malformed callback with 412 before a subscriber
			// is created.
			new URL(callback);
		} catch (Exception e) {
			upnpBadSubscriptionRecieved(subReq,412);
			return;
		}
			
		long timeOut = subReq.getTimeout();
		
		String sid = Subscription.createSID();
		
		Subscriber sub = new Subscriber();
		sub.setDeliveryURL(callback);
		sub.setTimeOut(timeOut);
		sub.setSID(sid);
		
		service.addSubscriber(sub);
		
		SubscriptionResponse subRes = new SubscriptionResponse();
		subRes.setStatusCode(200);
		subRes.setSID(sid);
		subRes.setTimeout(timeOut);
		// The reply carrying the SID is posted before the initial event that sends every state
		// variable to the new subscriber.
		subReq.post(subRes);
		
		service.notifyAllStateVariables(sub);
	}
	
	private void eventRenewSubscriptionRecieved (Service service, SubscriptionRequest subReq)
	{
		String sid = subReq.getSID();		
		Subscriber sub = service.getSubscriber(sid);
		if (sub == null) {
			upnpBadSubscriptionRecieved(subReq,412);
			return;
		}		
		
		// -1 means the request carried no timeout, so the subscriber's current timeout is kept and
		// echoed in the reply.
		long timeOut = subReq.getTimeout();
		// No timeout in the request: keep the subscriber's current one
		if (timeOut == -1L) {
			timeOut = sub.getTimeOut();
			subReq.setTimeout(timeOut);
		}
		sub.setTimeOut(timeOut);
		sub.renew();
		
		SubscriptionResponse subRes = new SubscriptionResponse();
		subRes.setStatusCode(200);
		subRes.setSID(sid);
		subRes.setTimeout(timeOut);
		subReq.post(subRes);		
	}	
	
	private void eventUnsubscriptionRecieved (Service service, SubscriptionRequest subReq)
	{
		String sid = subReq.getSID();
		Subscriber sub = service.getSubscriber(sid);
		// An unknown or missing SID gets 412, and the subscriber list is left unchanged.
		if (sub == null) {
			upnpBadSubscriptionRecieved(subReq,412);
			return;
		}		
		else {
			service.removeSubscriber(sub);
			
			SubscriptionResponse subRes = new SubscriptionResponse();
			subRes.setStatusCode(200);
			subReq.post(subRes);					
		}
	}
	
	public void streamingRequestRecieved (HTTPRequest httpReq)
	{
		String uri = httpReq.getURI();
		int rootURILength = DMSEngine.sRootURI.length();
		
		// The tests run in order: no HOST header gives 400, and any TimeSeekRange header is
		// refused. The Pictures/TN test can therefore only match a Range header, and only when
		// "Pictures" or "TN" appears after the first character of the URI.
		if (httpReq.hasHeader("HOST") == false)
			httpReq.returnBadRequest();
		else if (httpReq.hasHeader("TimeSeekRange.dlna.org") == true)
			httpReq.returnNotAcceptableError();
		else if ((uri.indexOf("Pictures") > 0 || uri.indexOf("TN") > 0) && (httpReq.hasHeader("TimeSeekRange.dlna.org") || httpReq.hasHeader("Range"))) {
			httpReq.returnNotAcceptableError();
		}					
		else if (m_CDS != null && m_CDS.isContentDirectoryURI(uri.substring(rootURILength)) == true) {
			m_CDS.streamingMediaContent(httpReq, uri.substring(rootURILength));
		}
		else {
			byte[] fileByte;
			
			// The device description is served from the saved internal copy, while every other
			// file comes from loadURIFile.
			if (isDeviceDescriptionURI(uri) == true) 
				fileByte = loadDeviceDescription();
			else 
				fileByte = loadURIFile(uri);
	
			// An empty result covers a missing file, a rejected path and an absent context, and
			// each of them gives a not-found reply.
			if (fileByte.length == 0)
				httpReq.returnFileNotFound();
			else {
				HTTPResponse httpRes = new HTTPResponse();
				httpRes.setContentType("text/xml; charset=\"utf-8\"");
				httpRes.setStatusCode(200);
				httpRes.setContent(fileByte);
				if (httpReq.post(httpRes) == false)
					Logger.debug(TAG, "[streamingRequestRecieved] Send response error!");
			}
		} 
	}
	
	/**
	 * These return "" when the content directory has not been created or has been cleared by
	 * reset.
	 */
	public String getLocalPlayToUri(String type, String id)
	{
		return (m_CDS != null) ? m_CDS.getLocalPlayToUri(type, id) : "";
	}
	
	public String getLocalAlbumArtUri(String mediaType, String id)
	{
		return (m_CDS != null) ? m_CDS.getLocalAlbumArtUri(mediaType, id) : "";
	}
 
}
