/*
 * Ties the media renderer device together. It keeps the device identity (UUID and friendly name)
 * in a saved description file seeded from the bundled DMR.xml, and it owns the AVTransport,
 * ConnectionManager and RenderingControl services. Incoming SOAP actions and event subscription
 * requests are routed to those services by URL path. Playback, volume and mute values arrive
 * through the Set methods, are cached in fields and pushed to the matching service. Every field
 * except m_playAllowed is static, so all instances share one device; the constructor must run
 * before any routing or setter call, and reset drops the services and clears the identity.
 */
package com.torletro.dmr.kernel;

import com.torletro.dmr.spark.http.HTTPRequest;
import com.torletro.dmr.spark.soap.SOAPResponse;
import com.torletro.dmr.spark.upnp.UPnP;
import com.torletro.dmr.spark.upnp.control.ActionRequest;
import com.torletro.dmr.spark.upnp.event.Subscriber;
import com.torletro.dmr.spark.upnp.event.Subscription;
import com.torletro.dmr.spark.upnp.event.SubscriptionRequest;
import com.torletro.dmr.spark.upnp.event.SubscriptionResponse;
import com.torletro.dmr.spark.utilities.FileUtil;
import com.torletro.dmr.spark.utilities.Logger;
import com.torletro.dmr.spark.utilities.MiscUtils;
import com.torletro.huf.IHufJS;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

// Thread Safe: No

public class DMREngine
{
	private static final String TAG = "DMREngine";
	
    private static IHufJS m_HufJS = null;
	
	/**
	 * Built by setRootURL as host:port/ without a scheme; empty until then and after reset.
	 */
	private static String m_RootURL = "";
	
	public static final String sRootURI = "/";
	public static final String sRootPath = "description/";
	
	public static final String sDeviceFilename = "DMR.xml";
	
	public static final String sSCPDName = "scpd.xml";
	
	/**
	 * Tag markers used for plain text search in the description XML; the file is never parsed as
	 * XML.
	 */
	private static final String sUDNBegin = "<UDN>";
	private static final String sUDNEnd = "</UDN>";
	
	private static final String sFriendlyNameBegin = "<friendlyName>";
	private static final String sFriendlyNameEnd = "</friendlyName>";	
	
	private static String m_uuid = "";
	private static String m_name = "";
	
	// Services
	private static AVTransport m_AVTS;
	/**
	 * The service references are null after reset, and every Set method dereferences m_AVTS or
	 * m_RCS, so those methods may be called only between construction and reset.
	 */
	private static ConnectionManager m_CMS;
	private static RenderingControl m_RCS;
	
	// During play mode 
	private static String m_PlayState = "NO_MEDIA_PRESENT";
	/**
	 * These fields hold the last values passed to the Set methods; the Get methods return them
	 * without asking the services.
	 */
	private static String m_PlayStatus = "OK";
	private static String m_PlayStatusDetail = "OK";
	private static String m_PlayMode = "NORMAL";
	private static int m_PlaySpeed = 1;
	private static int m_Duration = 0;
	private static int m_CurrentPosition = 0;
	private static int m_Volume = 0;
	private static boolean m_Mute = false;
	
	// Constructor
	public DMREngine(String DMRName, IHufJS HufJS)
	{
		// m_name and m_HufJS must be set before initDevice, which reads both to find, rewrite and
		// save the description; the services are created afterwards and receive this engine.
		m_name = DMRName;
		m_HufJS = HufJS;
	
		initDevice();
		
		m_AVTS = new AVTransport(m_HufJS, this);
		
		m_CMS = new ConnectionManager(m_HufJS, this);
		
		m_RCS = new RenderingControl(m_HufJS, this);
	}
	
	// Reset
	public void reset()
	{
		// Stops and drops the three services and clears the root URL, bridge, uuid and name; the
		// playback fields and m_playAllowed keep their values.
		m_RootURL = "";
		
		m_HufJS = null;
		
		// Reset services
		if(m_AVTS != null) {
			m_AVTS.stop();
			m_AVTS = null;
		}
		
		if(m_CMS != null) {
			m_CMS.stop();
			m_CMS = null;
		}
		
		if(m_RCS != null) {
			m_RCS.stop();
			m_RCS = null;
		}
		
		m_uuid = "";
		m_name = "";
	}
	
	// The root URL of device
	public void setRootURL(String localIP, String port)
	{
		// Rebuilt from scratch on each call: ("host", "8080") gives "host:8080/", ("host", "")
		// gives "host:80/", and an empty localIP leaves it empty and logs nothing.
		m_RootURL = "";
		
		if(!"".equals(localIP)) {
			m_RootURL = m_RootURL.concat(localIP);
		    
	        if(!"".equals(port))
	            m_RootURL = m_RootURL.concat(":").concat(port);
	        else
	            m_RootURL = m_RootURL.concat(":").concat("80");
		    
	        m_RootURL = m_RootURL.concat(sRootURI);
	        Logger.debug(TAG, "[setRootURL] DMR Location: http://" + m_RootURL);
		}
	}
	
	// init this device with a uuid
	public void initDevice()
	{
	    // If a bridge exists and a non-empty saved description is found, the UDN stored there is
	    // reused so the device keeps its identity. In every other case a new "uuid:"-prefixed UUID
	    // is generated and the bundled template is written out.
	    if(null != m_HufJS) {
            // If previous device is existed => use previous uuid
		    if(MiscUtils.existedInternalFile(m_HufJS.getActivity(), DMREngine.sDeviceFilename)) {
		        byte[] byteDevice = loadDeviceDescription();
	            if(byteDevice.length > 0) {
	                StringBuilder strDevice = new StringBuilder(new String(byteDevice));
	                
	                int idxBegin = strDevice.indexOf(sUDNBegin);
	                if(idxBegin != -1) {
	                    idxBegin += sUDNBegin.length();
	                    int idxEnd = strDevice.indexOf(sUDNEnd, idxBegin);
	                    // An empty UDN element leaves m_uuid as it was; otherwise the text between
	                    // the tags is taken exactly as stored.
	                    if (idxBegin != idxEnd) {
	                        m_uuid = strDevice.substring(idxBegin, idxEnd);
	                    }
	                }
	                
	                // Update friendlyName(DMR Name) in description
	                modifyDMRName(m_name);
	                
	                // Returning here skips updateDeviceDescription, so the saved file is kept as
	                // it was apart from its friendlyName.
	                return;
	            }
	        }
	    }

		m_uuid = "uuid:" + UPnP.createUUID();
		
		updateDeviceDescription();
	}
	
	// Fill the uuid and the friendlyName into the bundled description
	// and save it as the device description
	public void updateDeviceDescription()
	{
		// Reads description/DMR.xml from assets or from disk through loadURIFile; when that is
		// missing or empty, nothing is saved.
		byte[] byteDevice = loadURIFile(sDeviceFilename);
		if(byteDevice == null || byteDevice.length == 0)
			return;
		
		// new String decodes with the platform default charset, while the save below encodes with
		// UTF-8.
		StringBuilder strDevice = new StringBuilder(new String(byteDevice));
		
		int idxBegin, idxEnd;
		
		if(!"".equals(m_uuid)) {
		    idxBegin = strDevice.indexOf(sUDNBegin);
		    if(idxBegin != -1) {
		        idxBegin += sUDNBegin.length();
		        idxEnd = strDevice.indexOf(sUDNEnd, idxBegin);
		        
		        // The uuid is inserted only into an empty UDN element, so a template that already
		        // carries a UDN keeps it.
		        if( idxEnd != -1 && idxEnd == idxBegin )
		            strDevice.replace(idxBegin, idxEnd, m_uuid);
		    }
		}
		
		if(!"".equals(m_name)) {
		    idxBegin = strDevice.indexOf(sFriendlyNameBegin);
	        if(idxBegin != -1) {
	            idxBegin += sFriendlyNameBegin.length();
	            idxEnd = strDevice.indexOf(sFriendlyNameEnd, idxBegin);
	    
	            // The friendlyName content is replaced whatever it held, e.g.
	            // <friendlyName>X</friendlyName> takes the current m_name; an empty m_name leaves
	            // the element untouched.
	            if( idxEnd != -1 && idxEnd >= idxBegin )
	            	// Update m_name in strDevice
	                strDevice.replace(idxBegin, idxEnd, m_name);
	        }
		}
		
        byte[] bytes;
		
        // Encode the XML as UTF-8
		try {
			bytes = strDevice.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every JVM must support, so this default-charset branch only
			// satisfies the checked exception.
			bytes = strDevice.toString().getBytes();
		}
		
		saveDeviceDescription(bytes);
	}
	
	// Update the friendlyName in the saved device description.
    public void modifyDMRName(String DMRName)
    {
        // A null or empty name falls back to "Android DMR", which also becomes m_name.
        if(DMRName == null || DMRName.length() == 0)
            DMRName = "Android DMR";
        m_name = DMRName;
        
        // Works on the saved copy, not on the bundled template, so the UDN kept there survives.
        // Without a bridge the load yields an empty array and the save below does nothing.
        byte[] byteDevice = loadDeviceDescription();
        StringBuilder strDevice = new StringBuilder(new String(byteDevice));
        
        int idxBegin = strDevice.indexOf(sFriendlyNameBegin);
        if(idxBegin != -1) {
            idxBegin += sFriendlyNameBegin.length();
            int idxEnd = strDevice.indexOf(sFriendlyNameEnd, idxBegin);
            
            // Only the first friendlyName element is changed; if its end tag is missing the text
            // stays as loaded, but it is still saved again.
            if (idxEnd != -1)
                strDevice.replace(idxBegin, idxEnd, DMRName);
        }
        
        // Encode the XML as UTF-8
        try {
            byteDevice = strDevice.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            byteDevice = strDevice.toString().getBytes();
        }
        
        saveDeviceDescription(byteDevice);
    }

	// Save Device Description into Internal File
	public void saveDeviceDescription(byte[] byteData)
	{
	    // Skipped silently when there is no data or no bridge.
	    if( byteData != null && null != m_HufJS) {
            MiscUtils.saveAsInternalFile(m_HufJS.getActivity(), DMREngine.sDeviceFilename, byteData);
        }
	}
	
	public String getUUID()
	{
		return m_uuid;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public boolean isDeviceDescriptionURI(String uri)
	{
		// Only the exact root "/" serves the device description.
		if(uri.equals(DMREngine.sRootURI))
			return true;
		
		return false;
	}
	
	public boolean isSCPDURI(String uri)
	{
		int len = uri.length();
		if(len < DMREngine.sSCPDName.length()) return false;
		
		// sSCPDName has 8 characters. Searching backwards from len - 8 finds it at any position,
		// not only as a suffix; e.g. "/a/scpd.xml" (len 11) matches at index 3.
		int idx = uri.lastIndexOf(DMREngine.sSCPDName, len - DMREngine.sSCPDName.length());
		if(idx == -1) return false;
		
		return true;
	}

	// Read the xml
	public byte[] loadDeviceDescription()
	{
	    if(null != m_HufJS) {
            return FileUtil.load(MiscUtils.loadInternalFile(m_HufJS.getActivity(), DMREngine.sDeviceFilename));
        }
        
        return new byte[0];
	}

	public byte[] loadURIFile(String uri)
	{
	    InputStream inputStream = null;
	    
	    // One leading slash is dropped and the description/ folder is prefixed, so "/DMR.xml" and
	    // "DMR.xml" both become "description/DMR.xml".
	    uri = DMREngine.sRootPath.concat(uri.startsWith("/") ? uri.substring(1, uri.length()) : uri);
	    
	    // On Android the path names an asset reached through the bridge's activity; elsewhere
	    // FileUtil looks it up on the file system.
	    if(MiscUtils.isOSAndroid()) {
	        if(null != m_HufJS) {
	            inputStream = MiscUtils.getAssetFileStream(m_HufJS.getActivity(), uri);
                if(inputStream != null)
                    return FileUtil.load(inputStream);
	        }
	    } else {
	        // Outside Android, load the file from the file system.
	        if(FileUtil.isFileExist(uri)) {
	            return FileUtil.load(uri);
            }
	    }
	    
		// An empty array signals that nothing was found, which is why callers test the length.
		return new byte[0];	
	}
	
	public boolean isValidControlURL(String uri)
	{
		// Drops as many characters as "/" has, which is one, so the URI must be non-empty or
		// substring throws. The three paths accepted here must stay in step with
		// getServiceByControlURL.
		String ctrlURL = uri.substring(DMREngine.sRootURI.length(), uri.length());
		
		if(ctrlURL.equals("MediaRenderer_AVTransport/control") || 
		   ctrlURL.equals(ConnectionManager.controlURL) || 
		   ctrlURL.equals("MediaRenderer_RenderingControl/control"))
		 return true;
		
		return false;
	}

	// Get according service with controlURL
	private Service getServiceByControlURL(String uri)
	{
		// Same mapping as isValidControlURL; after reset the fields are null, so even a known path
		// yields null.
		String ctrlURL = uri.substring(DMREngine.sRootURI.length(), uri.length());

		if(ctrlURL.equals("MediaRenderer_AVTransport/control"))
			return m_AVTS;
		if(ctrlURL.equals(ConnectionManager.controlURL))
			return m_CMS;
		if(ctrlURL.equals("MediaRenderer_RenderingControl/control"))
			return m_RCS;
		
		return null;
	}
	
	// Get according service with eventSubURL
	private Service getServiceByEventSubURL(String uri)
	{
		String eventSubURL = uri.substring(DMREngine.sRootURI.length(), uri.length());

		if(eventSubURL.equals("MediaRenderer_AVTransport/event"))
			return m_AVTS;
		if(eventSubURL.equals(ConnectionManager.eventSubURL))
			return m_CMS;
		if(eventSubURL.equals("MediaRenderer_RenderingControl/event"))
			return m_RCS;
		
		return null;
	}
	
	// Allow request or not
	public boolean m_playAllowed = false;
	/**
	 * Records the flag and forwards it to AVTransport, so m_AVTS must not be null.
	 */
	public void allowRequest(boolean _playAllow)
	{
		m_playAllowed = _playAllow;
		m_AVTS.invokeAllowReq(_playAllow);
	}

	///////////////////////////////////////////////////////////////
	// SOAP Actions
	///////////////////////////////////////////////////////////////
	public void soapActionRecieved(HTTPRequest soapReq)
	{
		String controlURL = soapReq.getURI();
		
		// An unknown control path gets a bare SOAP 400 reply; a known one is wrapped in an
		// ActionRequest and handed to its service.
		Service requestService = getServiceByControlURL(controlURL);
		if(requestService == null)
		{
			soapBadActionRecieved(soapReq);
			return;
		}

		ActionRequest ctlReq = new ActionRequest(soapReq);

		requestService.executeAction(ctlReq);
	}
	
	private void soapBadActionRecieved(HTTPRequest soapReq)
	{
		SOAPResponse soapRes = new SOAPResponse();
		soapRes.setStatusCode(400);
		soapReq.post(soapRes);
	}

	///////////////////////////////////////////////////////////////
	// UPnP Event
	///////////////////////////////////////////////////////////////
	public void upnpSubscriptionRecieved(SubscriptionRequest subReq)
	{
		String uri = subReq.getURI();
		
		// The checks run in order. An unknown event path gets a bad request, and a request with
		// neither callback nor SID gets 412. Unsubscribe is tested before the callback and SID
		// cases, so an unsubscribe carrying a SID is not taken as a renewal. After that, a
		// callback means a new subscription and a SID alone means a renewal.
		Service service = getServiceByEventSubURL(uri);
		if(service == null)
		{
			subReq.returnBadRequest();
			return;
		}
		
		if(!subReq.hasCallback() && !subReq.hasSID())
		{
			upnpBadSubscriptionRecieved(subReq, 412);
			return;
		}

		if(subReq.isUnsubscribeRequest())
		{
			eventUnsubscriptionRecieved(service, subReq);
			return;
		}
		
		if(subReq.hasCallback())
		{
			eventNewSubscriptionRecieved(service, subReq);
			return;
		}

		if(subReq.hasSID())
		{
			eventRenewSubscriptionRecieved(service, subReq);
			return;
		}
		
		upnpBadSubscriptionRecieved(subReq, 412);
	}
	
	private void upnpBadSubscriptionRecieved(SubscriptionRequest subReq, int code)
	{
		SubscriptionResponse subRes = new SubscriptionResponse();
		subRes.setErrorResponse(code);
		subReq.post(subRes);
	}
	
	private void eventNewSubscriptionRecieved(Service service, SubscriptionRequest subReq)
	{
		String callback = subReq.getCallback();
		try {
			// The URL object is built only to validate the callback; a malformed or null value
			// throws and is answered with 412.
			new URL(callback); 
		}
		catch (Exception e) {
			upnpBadSubscriptionRecieved(subReq, 412);
			return;
		}
		
		long timeOut = subReq.getTimeout();
		
		String sid = Subscription.createSID();

		Subscriber sub = new Subscriber();
		sub.setDeliveryURL(callback);
		sub.setTimeOut(timeOut);
		sub.setSID(sid);
		// The subscriber is registered first, and the reply carrying its SID is posted before
		// notifyAllStateVariables sends it the current values.
		service.addSubscriber(sub);
		
		SubscriptionResponse subRes = new SubscriptionResponse();
		subRes.setStatusCode(200);
		subRes.setSID(sid);
		subRes.setTimeout(timeOut);
		subReq.post(subRes);
		
		service.notifyAllStateVariables(sub);
	}
	
	private void eventRenewSubscriptionRecieved(Service service, SubscriptionRequest subReq)
	{
		String sid = subReq.getSID();
		
		// A SID the service does not hold gets 412.
		Subscriber sub = service.getSubscriber(sid);
		if(sub == null)
		{
			upnpBadSubscriptionRecieved(subReq, 412);
			return;
		}
		
		// The requested timeout replaces the stored one and is echoed back in the reply.
		long timeOut = subReq.getTimeout();
		sub.setTimeOut(timeOut);
		sub.renew();

		SubscriptionResponse subRes = new SubscriptionResponse();
		subRes.setStatusCode(200);
		subRes.setSID(sid);
		subRes.setTimeout(timeOut);
		subReq.post(subRes);
	}

	private void eventUnsubscriptionRecieved(Service service, SubscriptionRequest subReq)
	{
		String sid = subReq.getSID();
		
		Subscriber sub = service.getSubscriber(sid);
		if(sub == null)
		{
			upnpBadSubscriptionRecieved(subReq, 412);
			return;
		}
		
		// The success reply carries status 200 and no SID or timeout.
		service.removeSubscriber(sub);
		
		SubscriptionResponse subRes = new SubscriptionResponse();
		subRes.setStatusCode(200);
		subReq.post(subRes);
	}
	
	///////////////////////////////////////////////////////////////
	// Play Mode set
	///////////////////////////////////////////////////////////////
	public void SetPlayState(String state)
	{
		// Each setter keeps a copy for the getters and then pushes the value to a service:
		// playback values go to AVTransport, volume and mute to RenderingControl.
		m_PlayState = state;
		
		m_AVTS.updatePlaytState(state);
	}
	
	public void SetPlayStatus(String status)
	{
		m_PlayStatus = status;
		
		m_AVTS.updatePlaytStatus(status);
	}
	
	public void SetPlayStatusDetail(String status)
	{
		m_PlayStatusDetail = status;
		
		// Status names are matched case-insensitively to the code string AVTransport receives.
		// "OK" gives "0" and "decode_error" gives "948"; Access_Denied and File_Not_Found both
		// give "950", and any unlisted name gives "1". The raw string is what GetPlayStatusDetail
		// returns, and status must be non-null.
		if(status.equalsIgnoreCase("OK"))
		    m_AVTS.updatePlayStatusDetail("0");
		else if(status.equalsIgnoreCase("Decode_Error"))
		    m_AVTS.updatePlayStatusDetail("948");
		else if(status.equalsIgnoreCase("Unsupported_File_Format"))
		    m_AVTS.updatePlayStatusDetail("951");
		else if(status.equalsIgnoreCase("Connection_Timeout"))
            m_AVTS.updatePlayStatusDetail("949");
		else if(status.equalsIgnoreCase("Access_Denied"))
		    m_AVTS.updatePlayStatusDetail("950");
		else if(status.equalsIgnoreCase("File_Not_Found"))
            m_AVTS.updatePlayStatusDetail("950");
		else if(status.equalsIgnoreCase("Wifi_Disabled"))
            m_AVTS.updatePlayStatusDetail("946");
		else if(status.equalsIgnoreCase("DMS_Disconnected"))
            m_AVTS.updatePlayStatusDetail("918");
		else
		    m_AVTS.updatePlayStatusDetail("1");
	}
	
	public void SetPlayMode(String mode)
	{
		m_PlayMode = mode;
		
		m_AVTS.updatePlayMode(mode);
	}
	
	public void SetPlaySpeed(int speed)
	{
		m_PlaySpeed = speed;
		
    	m_AVTS.updatePlaySpeed(speed);
	}
	
	public void SetDuration(int duration)
	{
		// The int is kept for isValidSeekRange, while AVTransport receives the text form from
		// MiscUtils.getTimeString.
		m_Duration = duration;
		
		m_AVTS.updateDuration(MiscUtils.getTimeString(duration));
	}
	
	public void SetPosition(int position)
	{
	    m_CurrentPosition = position;
	    
	    // The position follows the same path as the duration: the int stays here and AVTransport
	    // gets the text form.
	    m_AVTS.updatePosition(MiscUtils.getTimeString(position));
    }

    public void SetVolume(int volume)
    {
    	m_Volume = volume;
    	
    	m_RCS.updateVolume(volume);
    }

    public void SetMute(boolean bMute)
    {
    	m_Mute = bMute;
    	
    	m_RCS.updateMute(bMute);
    }
	
	///////////////////////////////////////////////////////////////
	// Play Mode get
	///////////////////////////////////////////////////////////////
	public String GetPlayState()
	{
		// Returns the cached value, or the field default if no setter has run.
		return m_PlayState;
	}
	
	public String GetPlayStatus()
	{
		return m_PlayStatus;
	}
	
	public String GetPlayStatusDetail()
	{
		return m_PlayStatusDetail;
	}
	
	public String GetPlayMode()
	{
		return m_PlayMode;
	}
	
	public int GetPlaySpeed()
	{
		return m_PlaySpeed;
	}
	
	public int GetDuration()
	{
		return m_Duration;
	}
	
	public int GetPosition()
	{
		return m_CurrentPosition;
	}
	
	public int GetVolume()
	{
		return m_Volume;
	}
	
	public boolean GetMute()
	{
		return m_Mute;
	}
	
	///////////////////////////////////////////////////////////////
	// Check functions
	///////////////////////////////////////////////////////////////
	
	public boolean isValidSeekRange(int _seekPos)
	{		
		// With m_Duration 300, positions 0 through 300 pass while 301 and -1 fail; while the
		// duration is 0 or negative every seek is rejected. Position and duration must be given in
		// the same unit.
		return (m_Duration > 0) && (_seekPos >= 0) && (_seekPos <= m_Duration);
	}
}
