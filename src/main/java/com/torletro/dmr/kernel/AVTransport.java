/*
 * Runs the AVTransport control service of a media renderer. Incoming actions reach executeAction,
 * which hands them to the base Service unless the engine has not yet permitted playback. In that
 * case a Play request is held, kept open and announced through a PlayNotification callback, until
 * invokeAllowReq answers it on a worker thread. Action methods check the argument count and the
 * current transport actions, pass real work to actionCallback and report through an ActionResult.
 * The update methods let the player push state into static StateVariables, which are queued and
 * announced with notifyPropertyChange.
 */
package com.torletro.dmr.kernel;

import com.torletro.dmr.spark.http.HTTPRequest;
import com.torletro.dmr.spark.http.HTTPSocket;
import com.torletro.dmr.spark.upnp.ArgumentList;
import com.torletro.dmr.spark.upnp.StateVariable;
import com.torletro.dmr.spark.upnp.control.ActionRequest;
import com.torletro.dmr.spark.upnp.control.ActionResponse;
import com.torletro.dmr.spark.utilities.MiscUtils;
import com.torletro.dmr.spark.utilities.StringUtil;
import com.torletro.huf.IHufJS;

import java.net.Socket;
import java.net.SocketException;
import java.util.Timer;

public class AVTransport extends Service
{
	private static final String TAG = "AVTransport";

	public static final String serviceType = "urn:schemas-upnp-org:service:AVTransport" + ":1";
	public static final String SCPDURL = "MediaRenderer_AVTransport/scpd.xml";
	public static final String controlURL = "MediaRenderer_AVTransport/control";
	public static final String eventSubURL = "MediaRenderer_AVTransport/event";

	// Action list
	private static final String sPlayNotification = "PlayNotification";
	/**
	 * Callback and argument names for the allow-before-play flow; FriendlyName and MacAddress are
	 * also looked up as headers on the incoming request.
	 */
	private static final String sAllowRequest = "AllowRequest";
	private static final String sFriendlyName = "FriendlyName";
	private static final String sMacAddress = "MacAddress";
	private static final String sDeviceName = "DeviceName";
	private static final String sStatus = "Status";
	
	/**
	 * Transport action names; blockNotifyAction matches against them and updatePlaytState builds
	 * the CurrentTransportActions list from them, which isTransitionAllowed then searches.
	 */
	private static final String sStop = "Stop";
	private static final String sPause = "Pause";
	private static final String sSeek = "Seek";
	private static final String sPlay = "Play";
	private static final String sRecord ="Record";
	private static final String sNext = "Next";
	private static final String sPrevious = "Previous";


	/**
	 * Used only by getMacAddress when the request carries no MacAddress header.
	 */
	private NetworkInfo m_netInfo   = null; 
	/**
	 * The Play request held while waiting for a decision; while non-null, executeAction rejects
	 * every transport action, and only the worker thread in invokeAllowReq, or its closed-socket
	 * branch, resets it to null.
	 */
	private ActionRequest m_AllowedReq = null;
		
	// Action/StateVariable list
	private static StateVariable CurrentTransportActions = new StateVariable("CurrentTransportActions", "Actions", "");
	/**
	 * Every state variable is static, so all AVTransport instances share and overwrite the same
	 * values; the third constructor argument is the starting value.
	 */
	private static StateVariable PossiblePlaybackStorageMedia = new StateVariable("PossiblePlaybackStorageMedia", "PlayMedia", "NONE, NETWORK");

	private static StateVariable PossibleRecordStorageMedia = new StateVariable("PossibleRecordStorageMedia", "RecMedia", "NONE, NETWORK");
	private static StateVariable PossibleRecordQualityModes = new StateVariable("PossibleRecordQualityModes", "RecQualityModes", "NOT_IMPLEMENTED");
	private static StateVariable NumberOfTracks = new StateVariable("NumberOfTracks", "NrTracks", "0");
	private static StateVariable CurrentMediaDuration = new StateVariable("CurrentMediaDuration", "MediaDuration", "00:00:00");
	private static StateVariable AVTransportURI = new StateVariable("AVTransportURI", "CurrentURI", "");
	private static StateVariable AVTransportURIMetaData = new StateVariable("AVTransportURIMetaData", "CurrentURIMetaData", "");

	private static StateVariable NextAVTransportURI = new StateVariable("NextAVTransportURI", "NextURI", "NOT_IMPLEMENTED");
	private static StateVariable NextAVTransportURIMetaData = new StateVariable("NextAVTransportURIMetaData", "NextURIMetaData", "NOT_IMPLEMENTED");
	private static StateVariable PlaybackStorageMedium = new StateVariable("PlaybackStorageMedium", "PlayMedium", "NONE");
	private static StateVariable RecordStorageMedium = new StateVariable("RecordStorageMedium", "RecordMedium", "NONE");

	private static StateVariable RecordMediumWriteStatus = new StateVariable("RecordMediumWriteStatus", "WriteStatus", "UNKNOWN");
	private static StateVariable CurrentTrack = new StateVariable("CurrentTrack", "Track", "0");
	private static StateVariable CurrentTrackDuration = new StateVariable("CurrentTrackDuration", "TrackDuration", "00:00:00");
	private static StateVariable CurrentTrackMetaData = new StateVariable("CurrentTrackMetaData", "TrackMetaData", "");
	private static StateVariable CurrentTrackURI = new StateVariable("CurrentTrackURI", "TrackURI", "");
	private static StateVariable RelativeTimePosition = new StateVariable("RelativeTimePosition", "RelTime", "00:00:00");
	private static StateVariable AbsoluteTimePosition = new StateVariable("AbsoluteTimePosition", "AbsTime", "NOT_IMPLEMENTED");
	/**
	 * 2147483647 is Integer.MAX_VALUE; this class never changes either counter position, so
	 * GetPositionInfo always reports it.
	 */
	private static StateVariable RelativeCounterPosition = new StateVariable("RelativeCounterPosition", "RelCount", "2147483647");
	private static StateVariable AbsoluteCounterPosition = new StateVariable("AbsoluteCounterPosition", "AbsCount", "2147483647");
	
	/**
	 * Starts at NO_MEDIA_PRESENT while CurrentTransportActions starts empty, so Play, Pause, Seek
	 * and Stop all fail with 701 until SetAVTransportURI or updatePlaytState fills the action
	 * list.
	 */
	private static StateVariable TransportState = new StateVariable("TransportState", "CurrentTransportState", "NO_MEDIA_PRESENT");
	private static StateVariable TransportStatus = new StateVariable("TransportStatus", "CurrentTransportStatus", "OK");
	private static StateVariable TransportPlaySpeed = new StateVariable("TransportPlaySpeed", "CurrentSpeed", "1");
	private static StateVariable CurrentPlayMode = new StateVariable("CurrentPlayMode", "PlayMode", "NORMAL");
	private static StateVariable CurrentRecordQualityMode = new StateVariable("CurrentRecordQualityMode", "RecQualityMode", "NOT_IMPLEMENTED");
	
	/**
	 * Incremented on each successful SetAVTransportURI; it is not in the monitored list, so it is
	 * only read through X_CL_GetAVTIndex.
	 */
	private static StateVariable AVTIndex = new StateVariable("AVTIndex", "AVTIndex", "0");	
	private static StateVariable StatusDetail = new StateVariable("X_StatusDetail", "X_StatusDetail", "0");	
	
	/**
	 * Read timeout in milliseconds (80 seconds) applied to a held Play connection while it waits
	 * for invokeAllowReq.
	 */
	private static final int mSocketTimeout = 80000;

	/**
	 * Does nothing when the state is unchanged; otherwise it also rewrites the allowed action list
	 * so isTransitionAllowed follows the new state.
	 */
	public void updatePlaytState(String statestr)
	{
		if(!TransportState.getValue().equals(statestr))
		{
			TransportState.setValue(statestr);
			// NO_MEDIA_PRESENT allows nothing, TRANSITIONING allows only Stop, and any other state
			// (for example PLAYING or STOPPED) allows Play, Pause, Seek and Stop.
			if (statestr.equals("NO_MEDIA_PRESENT")) {
				CurrentTransportActions.setValue("");
			} else if (statestr.equals("TRANSITIONING")) {
				CurrentTransportActions.setValue(sStop);
			} else {
				CurrentTransportActions.setValue(sPlay + ", " + sPause + ", " + sSeek + ", " + sStop);
			}
			// Both variables are queued before the single notifyPropertyChange call.
			addToNotifyList(TransportState);
			addToNotifyList(CurrentTransportActions);
			notifyPropertyChange();
		}
	}
	
	public void updatePlaytStatus(String statusstr)
	{
		if(!TransportStatus.getValue().equals(statusstr))
		{
			TransportStatus.setValue(statusstr);
			addToNotifyList(TransportStatus);
			notifyPropertyChange();		
		}
	}
	
	/**
	 * Stored without queuing a notification, since StatusDetail is not monitored; clients read it
	 * through X_CL_GetStatusDetail.
	 */
	public void updatePlayStatusDetail(String detail)
	{
		if(!StatusDetail.getValue().equals(detail))
		{
			StatusDetail.setValue(detail);
		}
	}
	
	/**
	 * Returns an empty string when the header is absent, which executeAction uses to decide
	 * whether to fall back to the socket's remote address.
	 */
	private String getFriendlyName(ActionRequest ctlReq)
	{
		return ctlReq.hasHeader(sFriendlyName) ? ctlReq.getHeaderValue(sFriendlyName) : "";
	}

	private String getDeviceName(ActionRequest ctlReq)
	{
		return ctlReq.getSocket().getSocket().getRemoteSocketAddress().toString();
	}
	/**
	 * Prefers the MacAddress header; without it, asks NetworkInfo to resolve the peer's IP address
	 * to a MAC.
	 */
	private String getMacAddress(ActionRequest ctlReq)
	{
		String mac = "";

		if (ctlReq.hasHeader(sMacAddress)) {
			mac = ctlReq.getHeaderValue(sMacAddress);
		} else {
			mac = m_netInfo.getMacFromIP(ctlReq.getSocket().getSocket().getInetAddress().getHostAddress());
		}
		return mac;
	}

	public AVTransport(IHufJS jsEngine, DMREngine dmrEngine)
	{
		super(jsEngine, dmrEngine);
		
		m_netInfo = new NetworkInfo();
		// Eventing settings used by the base Service: the event rate limit, the namespace used in
		// event messages and a dedicated timer with moderated eventing turned on.
		m_maxEventRate = 200;
		EVENTNS	= "urn:schemas-upnp-org:metadata-1-0" + "/AVT/";
		
		m_timer = new Timer("AVT Eventing Timer");
		bApplyModeratedEventing = true;


		// Only the variables added here are monitored; the others (position, counters, metadata,
		// AVTIndex, StatusDetail) are only returned by the Get actions.
		m_monitorStateVarList.add(TransportState);
		m_monitorStateVarList.add(TransportStatus);
		m_monitorStateVarList.add(PlaybackStorageMedium);
		m_monitorStateVarList.add(RecordStorageMedium);
		m_monitorStateVarList.add(PossiblePlaybackStorageMedia);
		m_monitorStateVarList.add(PossibleRecordStorageMedia);
		m_monitorStateVarList.add(CurrentPlayMode);
		m_monitorStateVarList.add(TransportPlaySpeed);
		m_monitorStateVarList.add(RecordMediumWriteStatus);
		m_monitorStateVarList.add(CurrentRecordQualityMode);
		m_monitorStateVarList.add(PossibleRecordQualityModes);
		m_monitorStateVarList.add(NumberOfTracks);
		m_monitorStateVarList.add(CurrentTrack);
		m_monitorStateVarList.add(CurrentTrackDuration);
		m_monitorStateVarList.add(CurrentMediaDuration);
		m_monitorStateVarList.add(CurrentTrackMetaData);
		m_monitorStateVarList.add(CurrentTrackURI);
		m_monitorStateVarList.add(AVTransportURI);
		m_monitorStateVarList.add(NextAVTransportURI);
		m_monitorStateVarList.add(CurrentTransportActions);
		
	}


	/**
	 * Returns true only when the request, its HTTPSocket and the underlying Socket are all present
	 * and the option was set; a null request or any exception yields false after printing the
	 * stack trace.
	 */
	protected boolean setConnectionKeepAlive(HTTPRequest httpReq, boolean bKeepAlive)
	{
		HTTPSocket httpSock;
		Socket sock;

		boolean bStatus = false;

		if (httpReq != null) {
			try {
				httpSock = httpReq.getSocket();
				if (httpSock != null) {
					sock = httpReq.getSocket().getSocket();
					if (sock != null) {
						sock.setKeepAlive(bKeepAlive);
						bStatus = true;
					}
				}
			} 
			catch (SocketException ex) {
				ex.printStackTrace();
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return bStatus;
	}

	/**
	 * Answers the held Play request with the caller's decision; when no request is held this
	 * returns without doing anything.
	 */
	public void invokeAllowReq(boolean bAllow)
	{
		// The client already closed the connection during the wait, so no response is sent; the
		// AllowRequest callback gets a failure status and the hold is released.
		if (m_AllowedReq != null && m_AllowedReq.getSocket().getSocket().isClosed()) {
			setConnectionKeepAlive(m_AllowedReq, false);
			ArgumentList returnedArgList = new ArgumentList();
			returnedArgList.addArgument(sStatus, "Fail: Socket Timeout");
			actionCallback(sAllowRequest, returnedArgList);
			m_AllowedReq = null;
			return;

		}
		if (m_AllowedReq != null) {
			// The reply is sent from a new thread so the caller returns at once; run reads the
			// m_AllowedReq field when it executes rather than a captured copy.
			class RunReqThread extends Thread
			{
				private boolean mAllow = false;

				private Service mService = null;

				public RunReqThread(boolean bAllow, Service service)
				{
					super("RunReqThred//" + m_AllowedReq.getActionName());

					mAllow = bAllow;
					mService = service;
				}

				@Override
				public void run()
				{
					// Denied: the client receives a 501 fault naming the action followed by "
					// Deny", and the AllowRequest callback reports the denial.
					if (mAllow == false) {
						sendFaultActionControlResponse(m_AllowedReq, 501,
								m_AllowedReq.getActionName() + " Deny");
						setConnectionKeepAlive(m_AllowedReq, false);
						ArgumentList returnedArgList = new ArgumentList();
						returnedArgList.addArgument(sStatus, "Success: return deny");
						actionCallback(sAllowRequest, returnedArgList);
						m_AllowedReq = null;
					} else {
						String actionName 				= m_AllowedReq.getActionName();
						String actionServiceType 		= m_AllowedReq.getServiceType();
						ArgumentList requestArgList		= m_AllowedReq.getArgumentList();
						ActionResult result 	= new ActionResult();

						// Same rule as Play: exactly two arguments, else 402; otherwise the held
						// action is passed to actionCallback, and a false return gives 501.
						if(requestArgList.size() != 2) {
							result.statusCode = 402;
						} else {
							if (!actionCallback(actionName, requestArgList, true)) {
								result.statusCode = 501;
							}
						}			
						ArgumentList returnedArgList = new ArgumentList();
						// Example: the callback returns false, so statusCode is 501 and
						// description stays empty; the client gets a 501 fault and the status
						// reads "Success: 501 ()".
						if (result.statusCode != 200) {
							sendFaultActionControlResponse(m_AllowedReq, result.statusCode, result.description);
							returnedArgList.addArgument(sStatus, 
										"Success: "+result.statusCode+" ("+result.description+")");
						} else {
							ActionResponse actionRes = new ActionResponse();
							actionRes.setResponse(actionName, actionServiceType, result.responseArgs);
							m_AllowedReq.post(actionRes);
							returnedArgList.addArgument(sStatus, "Success: 200 OK");
						}	
						// Keep-alive is switched off and the hold cleared only after the reply is
						// posted, so executeAction keeps blocking transport actions until then.
						setConnectionKeepAlive(m_AllowedReq, false);
						actionCallback(sAllowRequest, returnedArgList);
						m_AllowedReq = null;
					}
				}

			}

			new RunReqThread(bAllow,this).start();
		}
	}

	/**
	 * True for the seven transport actions Play, Pause, Seek, Stop, Record, Next and Previous;
	 * matching is exact and case-sensitive.
	 */
	public boolean blockNotifyAction(String actionName)
	{
		if (actionName.equals(sPlay) ||  
			actionName.equals(sPause) ||
			actionName.equals(sSeek) ||
			actionName.equals(sStop) ||
			actionName.equals(sRecord) ||
			actionName.equals(sNext) ||
			actionName.equals(sPrevious) ) {
			return true;
		}
		return false;
	}

	@Override
	public void executeAction(ActionRequest ctlReq)
	{

		// Three cases in order: reject transport actions while a Play is held, hold a Play the
		// engine has not yet permitted, otherwise let the base Service handle the request.
		String actionName = ctlReq.getActionName();

		/**
		* Block Transport Action before receiving AllowReq
		*/ 
		if (m_AllowedReq != null && blockNotifyAction(actionName)) {
			// Any transport action, including a second Play, gets a 501 fault with an empty
			// description while the first Play is still held.
			sendFaultActionControlResponse(ctlReq, 501, "");		
		} else if (actionName.equals(sPlay) && m_engine.m_playAllowed == false) {
			// No response is sent here; the client stays waiting until invokeAllowReq replies on
			// this same connection.
			m_AllowedReq = ctlReq;
			try {
				// A longer read timeout and keep-alive keep the connection open during the wait; a
				// failure here is only printed and the request is still held.
				m_AllowedReq.getSocket().getSocket().setSoTimeout(mSocketTimeout);
				setConnectionKeepAlive(m_AllowedReq, true);
			} catch (SocketException ex) {
				ex.printStackTrace();
			}

			ArgumentList returnedArgList = new ArgumentList();
			String FriendlyNameTmp = getFriendlyName(m_AllowedReq);
			returnedArgList.addArgument(sFriendlyName, FriendlyNameTmp);
			returnedArgList.addArgument(sMacAddress, getMacAddress(m_AllowedReq));
			// Without a friendly name, the remote socket address stands in as the device name, and
			// whichever identifier is used is stored in m_clientInfo.
			if (FriendlyNameTmp.equals("")){
				String DeviceNameTmp = getDeviceName(m_AllowedReq);
				returnedArgList.addArgument(sDeviceName, DeviceNameTmp);
				m_clientInfo = DeviceNameTmp;
			} else {
				returnedArgList.addArgument(sDeviceName, "");
				m_clientInfo = FriendlyNameTmp;
			}
			// The callback receives FriendlyName, MacAddress and DeviceName, always in that order
			// and always present, possibly as empty strings.
			actionCallback(sPlayNotification, returnedArgList);
		} else {	
			super.executeAction(ctlReq);
		}	
	}
	
	public void updatePlayMode(String mode)
	{
		if (!CurrentPlayMode.getValue().equals(mode)) {
			CurrentPlayMode.setValue(mode);
			addToNotifyList(CurrentPlayMode);
			notifyPropertyChange();
		}
	}

	public void updatePlaySpeed(int speed)
	{
		// Compared as an integer, so a stored "1" matches a speed of 1.
		if (TransportPlaySpeed.getIntegerValue() != speed) {
			TransportPlaySpeed.setValue(speed);
			addToNotifyList(TransportPlaySpeed);
			notifyPropertyChange();
		}
	}

	public void updateDuration(String durationStr)
	{
		if (!CurrentTrackDuration.getValue().equals(durationStr)) {
			CurrentTrackDuration.setValue(durationStr);
			addToNotifyList(CurrentTrackDuration);
			notifyPropertyChange();
		}
	}

	/**
	 * Stored without a notification because RelativeTimePosition is not monitored; GetPositionInfo
	 * returns it.
	 */
	public void updatePosition(String positionStr)
	{
		if (!RelativeTimePosition.getValue().equals(positionStr)) {
			RelativeTimePosition.setValue(positionStr);
		}
	}

	/**
	 * Needs exactly three arguments and an engine that is STOPPED or NO_MEDIA_PRESENT; state
	 * variables are changed only after the callback accepts the new URI.
	 */
	public ActionResult SetAVTransportURI(ArgumentList argList)
	{	
		ActionResult result = new ActionResult();
		if(argList.size() != 3) {
			result.statusCode = 402;
		} else if (!m_engine.GetPlayState().equals("STOPPED") && !m_engine.GetPlayState().equals("NO_MEDIA_PRESENT")) {
			// Any other engine state, for example PLAYING, rejects the call with 705.
			result.statusCode = 705;
			result.description = AVTS.ErrorCode.code2String(result.statusCode);			
		} else {			
			String uri = argList.getArgument("CurrentURI").getValue();
			String metadata = argList.getArgument("CurrentURIMetaData").getValue();
			StringBuilder metadataSB = new StringBuilder(metadata);
			
			// The metadata is normalized and written back into argList before the callback runs,
			// so the callback and the stored state see the same text.
			metadata = StringUtil.xmlFormalize(metadataSB).toString();
			argList.getArgument("CurrentURIMetaData").setValue(metadata);
			
			if (!actionCallback("SetAVTransportURI", argList)) {
				result.statusCode = 501;
			} else {	
				updateStateVariable(AVTransportURI, uri);
				updateStateVariable(CurrentTrackURI, uri);
				updateStateVariable(CurrentTrackMetaData, metadata);
				updateStateVariable(NumberOfTracks, 1);
				updateStateVariable(CurrentTrack, 1);
				// Each accepted URI raises the index by one, for example from 0 to 1 on the first
				// call.
				updateStateVariable(AVTIndex, AVTIndex.getIntegerValue() + 1);
				
				// Set directly rather than through updatePlaytState, so the action list is also
				// set explicitly to match the STOPPED state.
				updateStateVariable(TransportState, "STOPPED");
				updateStateVariable(CurrentTransportActions, "Play, Pause, Seek, Stop");

				

				// Stored without queuing, since this variable is not monitored; it is only
				// returned by GetMediaInfo.
				AVTransportURIMetaData.setValue(metadata);
				if (AVTransportURI.getValue().startsWith("http://")) {	
					updateStateVariable(PlaybackStorageMedium, "NETWORK");
					updateStateVariable(RecordStorageMedium, "NETWORK");
				}	
				notifyPropertyChange();
			}
		}

		return result;
	}	
		
	/**
	 * Changing the play mode is not supported; any call returns 501.
	 */
	public ActionResult SetPlayMode(ArgumentList argList)
	{
		ActionResult result = new ActionResult();
		result.statusCode = 501;
		return result;
	}
	
	/**
	 * Like the other Get actions below, requires exactly one argument, else 402, and returns the
	 * current shared values without calling back into the engine.
	 */
	public ActionResult GetCurrentTransportActions(ArgumentList argList)
	{
		ActionResult result = new ActionResult();
		if(argList.size() != 1) {
			result.statusCode = 402;
		} else {
			result.responseArgs.addArgument(CurrentTransportActions.getArgument());
		}
		return result;
	}
	
	public ActionResult GetDeviceCapabilities(ArgumentList argList)
	{
		ActionResult result = new ActionResult();
		
		if(argList.size() != 1) {
			result.statusCode = 402;
		} else {
			result.responseArgs.addArgument(PossiblePlaybackStorageMedia.getArgument());
			result.responseArgs.addArgument(PossibleRecordStorageMedia.getArgument());
			result.responseArgs.addArgument(PossibleRecordQualityModes.getArgument());			
		}
		return result;
	}
	
	public ActionResult GetMediaInfo(ArgumentList argList)
	{
		ActionResult result = new ActionResult();
		if(argList.size() != 1) {
			result.statusCode = 402;
		} else {
			result.responseArgs.addArgument(NumberOfTracks.getArgument());
			result.responseArgs.addArgument(CurrentMediaDuration.getArgument());
			result.responseArgs.addArgument(AVTransportURI.getArgument());
			result.responseArgs.addArgument(AVTransportURIMetaData.getArgument());	
			
			result.responseArgs.addArgument(NextAVTransportURI.getArgument());
			result.responseArgs.addArgument(NextAVTransportURIMetaData.getArgument());
			result.responseArgs.addArgument(PlaybackStorageMedium.getArgument());
			result.responseArgs.addArgument(RecordStorageMedium.getArgument());	
			result.responseArgs.addArgument(RecordMediumWriteStatus.getArgument());
		}
		return result;
	}	
	
	public ActionResult GetPositionInfo(ArgumentList argList)
	{
		ActionResult result = new ActionResult();
		if(argList.size() != 1) {
			result.statusCode = 402;
		} else {
			result.responseArgs.addArgument(CurrentTrack.getArgument());
			result.responseArgs.addArgument(CurrentTrackDuration.getArgument());
			result.responseArgs.addArgument(CurrentTrackMetaData.getArgument());
			result.responseArgs.addArgument(CurrentTrackURI.getArgument());

			result.responseArgs.addArgument(RelativeTimePosition.getArgument());
			result.responseArgs.addArgument(AbsoluteTimePosition.getArgument());
			result.responseArgs.addArgument(RelativeCounterPosition.getArgument());
			result.responseArgs.addArgument(AbsoluteCounterPosition.getArgument());
		}
		return result;
	}

	
	
	public ActionResult GetTransportInfo(ArgumentList argList)
	{
		ActionResult result = new ActionResult();
		if(argList.size() != 1) {
			result.statusCode = 402;
		} else {
			result.responseArgs.addArgument(TransportState.getArgument());
			result.responseArgs.addArgument(TransportStatus.getArgument());
			result.responseArgs.addArgument(TransportPlaySpeed.getArgument());
		}
		return result;
	}

	public ActionResult GetTransportSettings(ArgumentList argList)
	{
		ActionResult result = new ActionResult();
		if(argList.size() != 1) {
			result.statusCode = 402;
		} else {
			result.responseArgs.addArgument(CurrentPlayMode.getArgument());
			result.responseArgs.addArgument(CurrentRecordQualityMode.getArgument());
		}
		return result;
	}

	public ActionResult X_CL_GetAVTIndex(ArgumentList argList)
	{
		ActionResult result = new ActionResult();
		if(argList.size() != 1) {
			result.statusCode = 402;
		} else {
			result.responseArgs.addArgument(AVTIndex.getArgument());
		}
		return result;
	}	
	
	public ActionResult X_CL_GetStatusDetail(ArgumentList argList)
	{
		ActionResult result = new ActionResult();
		if(argList.size() != 1) {
			result.statusCode = 402;
		} else {
			result.responseArgs.addArgument(StatusDetail.getArgument());
		}
		return result;
	}		

	/**
	 * Play takes two arguments, Pause and Stop one and Seek three; each is checked against
	 * CurrentTransportActions (701) before the callback, and a false callback result gives 501.
	 */
	public ActionResult Play(ArgumentList argList)
	{
		ActionResult result = new ActionResult();
		if(argList.size() != 2) {
			result.statusCode = 402;
		} else if (!isTransitionAllowed(sPlay)) {
			result.statusCode = 701;
			result.description = AVTS.ErrorCode.code2String(result.statusCode);						
		} else if (!actionCallback(sPlay, argList, true)) {
				result.statusCode = 501;
		} else {		
			// The engine is moved to TRANSITIONING only after the callback accepts the Play.
			m_engine.SetPlayState("TRANSITIONING");
		}
		return result;
	}

	public ActionResult Pause(ArgumentList argList)
	{
		ActionResult result = new ActionResult();
		if(argList.size() != 1) {
			result.statusCode = 402;
		} else if (!isTransitionAllowed(sPause)) {
			result.statusCode = 701;
			result.description = AVTS.ErrorCode.code2String(result.statusCode);
		} else if (!actionCallback(sPause, argList, true)) {
				result.statusCode = 501;
		} 
		return result;
	}
	
	/**
	 * Checks run in order: argument count (402), allowed action (701), unit must be REL_TIME
	 * (710), then the target must fall in the engine's valid range (711).
	 */
	public ActionResult Seek(ArgumentList argList)
	{
		ActionResult result = new ActionResult();
		if(argList.size() != 3) {
			result.statusCode = 402;
		} else if (!isTransitionAllowed(sSeek)) {
			result.statusCode = 701;
			result.description = AVTS.ErrorCode.code2String(result.statusCode);
		} else if (!argList.getArgument("Unit").getValue().equals("REL_TIME")) {
			result.statusCode = 710;
			result.description = AVTS.ErrorCode.code2String(result.statusCode);			
		} else {
			// The Target time string is converted to seconds by MiscUtils.TimeToSec and the result
			// is checked by the engine's isValidSeekRange.
			int seekPos = MiscUtils.TimeToSec(argList.getArgument("Target").getValue());
			if (!isSeekRangeAllowed(seekPos)) {
				result.statusCode = 711;
				result.description = AVTS.ErrorCode.code2String(result.statusCode);
			} else { 
				if (!actionCallback(sSeek, argList, true)) {
					result.statusCode = 501;
				}
			}
		}
		return result;
	}	
		
	public ActionResult Stop(ArgumentList argList)
	{
		ActionResult result = new ActionResult();
		if(argList.size() != 1) {
			result.statusCode = 402;
		} else if (!isTransitionAllowed(sStop)) {
			result.statusCode = 701;
			result.description = AVTS.ErrorCode.code2String(result.statusCode);			
		} else if (!actionCallback(sStop, argList, true)) {
			result.statusCode = 501;
		}
		return result;
	}	

	/**
	 * Recording is never performed; a well-formed request always gets 602.
	 */
	public ActionResult Record(ArgumentList argList)
	{
		ActionResult result = new ActionResult();
		if(argList.size() != 1) {
			result.statusCode = 402;
		} else {
			result.statusCode = 602;
		}
		return result;
	}	
	
	/**
	 * Next and Previous always answer 701 for a well-formed request, no matter what the current
	 * actions allow.
	 */
	public ActionResult Next(ArgumentList argList)
	{
		ActionResult result = new ActionResult();
		if(argList.size() != 1) {
			result.statusCode = 402;
		} else {
			result.statusCode = 701;
			result.description = AVTS.ErrorCode.code2String(result.statusCode);
		}
		return result;
	}	
	
	public ActionResult Previous(ArgumentList argList)
	{
		ActionResult result = new ActionResult();
		if(argList.size() != 1) {
			result.statusCode = 402;
		} else {
			result.statusCode = 701;
			result.description = AVTS.ErrorCode.code2String(result.statusCode);
		}
		return result;
	}	
	
	/**
	 * Uses a substring search on the comma-separated list, for example "Stop" is found in "Play,
	 * Pause, Seek, Stop" but "Play" is not found in "Stop".
	 */
	private boolean isTransitionAllowed(String stateStr)
	{
		return CurrentTransportActions.getValue().indexOf(stateStr) != -1;
	}
	
	/**
	 * Returns false when no engine is attached, which makes every Seek fail with 711.
	 */
	private boolean isSeekRangeAllowed(int seekPos)
	{
		if (m_engine != null && m_engine.isValidSeekRange(seekPos)) {
			return true;
		} else {
			return false;
		}
	}

}
