/*
 * Implements the renderer's ConnectionManager service, whose state is held in static state
 * variables. Three variables describe the protocols it sinks, its source list and the current
 * connection IDs, and the constructor registers them in the inherited m_monitorStateVarList. Seven
 * more hold the fixed fields of the connection report. DMREngine builds one instance and routes
 * requests to it: SOAP requests whose path equals controlURL, and subscriptions whose path equals
 * eventSubURL. The action methods only copy variables into an ActionResult, and updateProtocolInfo
 * is the only writer. Because every variable is static, all instances share the same values.
 */
package com.torletro.dmr.kernel;

import com.torletro.dmr.spark.upnp.ArgumentList;
import com.torletro.dmr.spark.upnp.StateVariable;
import com.torletro.huf.IHufJS;

import java.util.Timer;

public class ConnectionManager extends Service
{
	/**
	 * These paths are relative; DMREngine drops the leading "/" of a request URI before comparing
	 * it with controlURL and eventSubURL.
	 */
	public final static String serviceType = "urn:schemas-upnp-org:service:ConnectionManager:1";
	public final static String controlURL = "MediaRenderer_ConnectionManager/control";
	public final static String eventSubURL = "MediaRenderer_ConnectionManager/event";
	public final static String SCPDURL = "MediaRenderer_ConnectionManager/scpd.xml";

	////////////////////////////////////////////////
	//	StateVariables
	////////////////////////////////////////////////

    // Event
	private final static StateVariable SinkProtocolInfo = new StateVariable("SinkProtocolInfo", "Sink", 
	        "rtsp-rtp-udp:*:audio/aac:DLNA.ORG_PN=AAC_ISO_320,rtsp-rtp-udp:*:video/vnd.dlna.mpeg-tts:*,http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320,http-get:*:audio/wav:*,http-get:*:audio/mpeg:DLNA.ORG_PN=MP3,http-get:*:image/bmp:*,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG_ICO,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM_ICO,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN,http-get:*:image/png:DLNA.ORG_PN=PNG_LRG,http-get:*:image/png:DLNA.ORG_PN=PNG_LRG_ICO,http-get:*:image/png:DLNA.ORG_PN=PNG_TN,http-get:*:video/mp4:*,http-get:*:video/3gpp:*,http-get:*:video/3gpp:DLNA.ORG_PN=AVC_3GPP_BL_QCIF15_AAC,http-get:*:video/3gpp:DLNA.ORG_PN=AVC_3GPP_BL_QCIF15_HEAAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_350,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_HEAAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_HEAAC_350,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF30_AAC_940,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF30_AAC_MULT5,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF30_HEAAC_L2,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF30_MPEG1_L3,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L12_CIF15_HEAAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L12_CIF15_HEAACv2,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L12_CIF15_HEAACv2_350,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L1B_QCIF15_HEAAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L1B_QCIF15_HEAACv2,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L2_CIF30_AAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L31_HD_AAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L32_HD_AAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L3L_SD_AAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L3L_SD_HEAAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L3_SD_AAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_AAC_LC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_AAC_MULT5,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_HEAAC_L2,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_HEAAC_L4,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_MPEG1_L3,");
    private final static StateVariable SourceProtocolInfo = new StateVariable("SourceProtocolInfo", "Source", "");
    /**
     * GetCurrentConnectionInfo compares the requested ConnectionID with this variable's value as a
     * plain string, so only that one ID is answered.
     */
    private final static StateVariable CurrentConnectionIDs = new StateVariable("CurrentConnectionIDs", "ConnectionIDs", "0");
	    
	// Non-evented variable
	private final static StateVariable A_ARG_TYPE_RcsID = new StateVariable("CurrentConnectionIDs", "RcsID", "0");
    private final static StateVariable A_ARG_TYPE_AVTransportID = new StateVariable("A_ARG_TYPE_AVTransportID", "AVTransportID", "0");
    private final static StateVariable A_ARG_TYPE_ProtocolInfo = new StateVariable("A_ARG_TYPE_ProtocolInfo", "ProtocolInfo", "");
    private final static StateVariable A_ARG_TYPE_ConnectionManager = new StateVariable("A_ARG_TYPE_ConnectionManager", "PeerConnectionManager", "");
    private final static StateVariable A_ARG_TYPE_ConnectionID = new StateVariable("A_ARG_TYPE_ConnectionID", "PeerConnectionID", "-1");
    private final static StateVariable A_ARG_TYPE_Direction = new StateVariable("A_ARG_TYPE_Direction", "Direction", "Input");
    private final static StateVariable A_ARG_TYPE_ConnectionStatus = new StateVariable("A_ARG_TYPE_ConnectionStatus", "Status", "Unknown");

	////////////////////////////////////////////////
	//	Member
	////////////////////////////////////////////////
	
	public ConnectionManager(IHufJS _hufjs, DMREngine _DMR)
	{
		// The fields set after this call are inherited from Service and are configured here for
		// this service.
		super(_hufjs, _DMR);
		
		m_maxEventRate = 200;
		// Yields "urn:schemas-upnp-org:event-1-0/CMS/".
		EVENTNS = "urn:schemas-upnp-org:event-1-0".concat("/CMS/");
		
		m_timer = new Timer("RCS Eventing Timer");
		
		bApplyModeratedEventing = false;

		// Only these three variables are monitored; none of the A_ARG_TYPE variables is added.
		m_monitorStateVarList.add(SinkProtocolInfo);
		m_monitorStateVarList.add(SourceProtocolInfo);
		m_monitorStateVarList.add(CurrentConnectionIDs);
	}

	////////////////////////////////////////////////
	//	Actions
	////////////////////////////////////////////////
	
	public ActionResult GetProtocolInfo(ArgumentList argList)
	{
        // Source is added before Sink, so the response carries them in that order; no request
        // argument is read.
        ActionResult result = new ActionResult();

        result.responseArgs.addArgument(SourceProtocolInfo.getArgument());
        result.responseArgs.addArgument(SinkProtocolInfo.getArgument());
		return result;
	}

	public ActionResult GetCurrentConnectionIDs(ArgumentList argList)
	{
        ActionResult result = new ActionResult();

        result.responseArgs.addArgument(CurrentConnectionIDs.getArgument());
        return result;        
	}

	public ActionResult GetCurrentConnectionInfo(ArgumentList argList)
	{
        ActionResult result = new ActionResult();

        // Exactly one argument is required; on any other count the result carries 402 and, unlike
        // the 706 path below, no description.
        if (argList.size() != 1)
        {
        	// Invalid args
        	result.statusCode = 402;
        	return result;        	
        }
        
        // The single argument is looked up by the name ConnectionID.
        String queryID = argList.getArgument("ConnectionID").getValue();

    	// The comparison is by string, not by number: with CurrentConnectionIDs at "0", a request
    	// for "0" passes, while "00" or "1" takes the 706 branch.
    	if(!queryID.equals(CurrentConnectionIDs.getValue()))
        {
        	// Invalid connection reference
        	result.statusCode = 706;
        	result.description = CMS.ErrorCode.code2String(result.statusCode);
        	return result;
        }
        
        result.responseArgs.addArgument(A_ARG_TYPE_RcsID.getArgument());
        result.responseArgs.addArgument(A_ARG_TYPE_AVTransportID.getArgument());
        result.responseArgs.addArgument(A_ARG_TYPE_ProtocolInfo.getArgument());
        result.responseArgs.addArgument(A_ARG_TYPE_ConnectionManager.getArgument());
        result.responseArgs.addArgument(A_ARG_TYPE_ConnectionID.getArgument());
        result.responseArgs.addArgument(A_ARG_TYPE_Direction.getArgument());
        result.responseArgs.addArgument(A_ARG_TYPE_ConnectionStatus.getArgument());     
		return result;
	}
	
	/**
	 * Stores the given string as the ProtocolInfo reported by later GetCurrentConnectionInfo
	 * calls; the variable is static, so every instance sees the change, and it is not in the
	 * monitored list.
	 */
	public void updateProtocolInfo(String _mime)
	{
        A_ARG_TYPE_ProtocolInfo.setValue(_mime);
	}	
}
