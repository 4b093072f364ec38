/*
 * Serves a UPnP ContentDirectory. It answers Browse control actions by querying the device media
 * store through CLMediaObject and rendering the results as DIDL-Lite XML, and it streams the
 * files, thumbnails and album art behind the URIs it hands out. A Browse from a device whose MAC
 * is not on the engine's allow list is parked in m_AccessReq while an AccessNotification callback
 * goes out; invokeAccessReq later answers that request on a thread of its own. filter2PropertyMap
 * fills the shared m_currentPropertyMap, and the projection, the sort order and the Create*Item
 * builders then read and trim it, so those calls must run in that order. Streaming responses go to
 * a two-thread pool, or to a fresh thread when the same client repeats a URI it is already
 * streaming, and streamingTaskList tracks each task in flight.
 */
package com.torletro.dms.kernel;

import android.database.Cursor;

import com.torletro.MP4Reindex.MP4ReindexAPI;
import com.torletro.dms.spark.http.HTTPRequest;
import com.torletro.dms.spark.http.HTTPResponse;
import com.torletro.dms.spark.http.HTTPSocket;
import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.control.ActionResponse;
import com.torletro.dms.spark.upnp.xml.CDSItemNode;
import com.torletro.dms.spark.utilities.Logger;
import com.torletro.dms.spark.utilities.MiscUtils;
import com.torletro.dms.spark.utilities.StringUtil;
import com.torletro.dms.spark.xml.Node;
import com.torletro.huf.IHufJS;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Class which handles request for service "ContentDirectory"
 *
 */
public class ContentDirectory extends Service {
	private static final String TAG = "ContentDirectory";

	/**
	 * Values returned by getContainerType. IMAGE, AUDIO and VIDEO are the same strings as in
	 * ItemType, so Browse can compare a container type against ItemType constants and
	 * getMediaGroupCursor can compare it against ContainerType constants, and both give the same
	 * result.
	 */
	public static class ContainerType {
		public static final String ROOT = "Root";
		public static final String IMAGE = "Image";
		public static final String AUDIO = "Audio";
		public static final String VIDEO = "Video";
	}

	public static class ItemType {
		public static final String IMAGE = "Image";
		public static final String AUDIO = "Audio";
		public static final String VIDEO = "Video";
	}

	/**
	 * UPnP class strings that the Create*Item builders set on item nodes.
	 */
	public static class UPnPClass {
		public static final String IMAGE = "object.item.imageItem.photo";
		public static final String AUDIO = "object.item.audioItem.musicTrack";
		public static final String VIDEO = "object.item.videoItem";
	}

	public static class ObjectType {
		public static final String CONTAINER = "Container";
		public static final String ITEM = "Item";
	}

	/**
	 * Service type and the relative URLs for control, eventing and the service description.
	 */
	public static final String serviceType = "urn:schemas-upnp-org:service:ContentDirectory:1";
	public static final String controlURL = "MediaServer_ContentDirectory/control";
	public static final String eventSubURL = "MediaServer_ContentDirectory/event";
	public static final String SCPDURL = "MediaServer_ContentDirectory/scpd.xml";

	// Action list
	private static final String sBrowse = "Browse";
	private static final String sAccessNotification = "AccessNotification";
	private static final String sAllowRequest = "AllowRequest";

	// Argument list
	private static final String sDeviceName = "DeviceName";
	private static final String sFriendlyName = "FriendlyName";
	private static final String sMacAddress = "MacAddress";
	private static final String sStatus = "Status";

	// StateVariables
	private static final StateVariable SystemUpdateID  = new StateVariable("SystemUpdateID", "Id", 0);

	/**
	 * Evented together with SystemUpdateID through m_monitorStateVarList; in this class only
	 * SystemUpdateID changes value.
	 */
	private static final StateVariable ContainerUpdateIDs = new StateVariable("ContainerUpdateIDs", "Id", "");
	private static final StateVariable TransferIDs = new StateVariable("TransferIDs", "Id", "");

	private static final StateVariable SearchCapabilities = new StateVariable("SearchCapabilities", "SearchCaps", "upnp:class,@refID");
	/**
	 * This list must stay in step with the literal list in isValidSortCriteria, which is what
	 * actually accepts or rejects a client's SortCriteria.
	 */
	private static final StateVariable SortCapabilities = new StateVariable("SortCapabilities", "SortCaps", "dc:title,dc:date,dc:creator,upnp:album,upnp:artist,res@size,res@duration");

	/**
	 * Set by updateSharingStatus and updateProgress and returned together by GetSharingStatus;
	 * neither one is evented.
	 */
	private static final StateVariable A_ARG_TYPE_SharingStatus = new StateVariable("A_ARG_TYPE_SharingStatus", "SharingStatus", 1);
	private static final StateVariable A_ARG_TYPE_Progress = new StateVariable("A_ARG_TYPE_Progress", "Progress", "0");

	// Constants
	public static final String ID_ROOT = "0";
	/**
	 * Container IDs are the exact strings "1" to "3". Item IDs are a one-letter prefix plus the
	 * media store id, so video row 42 becomes "V42".
	 */
	public static final String ID_PICTURE = "1";
	public static final String ID_MUSIC = "2";
	public static final String ID_VIDEO = "3";
	public static final String ID_PREFIX_MUSIC = "M";
	public static final String ID_PREFIX_PICTURE = "P";
	public static final String ID_PREFIX_VIDEO = "V";
	/**
	 * First path segment of a content URI; FOLDERNAME_THUMB as the second segment marks a
	 * thumbnail request, as in Music/TN/17.jpg.
	 */
	public static final String FOLDERNAME_AUDIO = "Music";
	public static final String FOLDERNAME_IMAGE = "Pictures";
	public static final String FOLDERNAME_VIDEO = "Video";
	public static final String FOLDERNAME_THUMB = "TN";

	/**
	 * Core and maximum sizes are equal, so the pool never runs more than two worker threads.
	 */
	private static final int m_corePoolSize = 2;
	private static final int m_maxPoolSize = 2;
	private static final long m_keepAliveTime = 5;
	/**
	 * Read timeout set on the socket of a parked Browse so the client's connection can wait for
	 * the allow or deny decision.
	 */
	private static final int mSocketTimeout = 80 * 1000; // 80 seconds

	/**
	 * Capacity one: while both workers are busy one more task can wait here, and the next is
	 * rejected with RejectedExecutionException, which streamingMediaContent turns into a 500.
	 * Static, so every instance shares it, and the constructor builds a new executor over this
	 * same queue.
	 */
	private static ArrayBlockingQueue<Runnable> m_queue = new ArrayBlockingQueue<Runnable>(1);
	private static ThreadPoolExecutor m_threadPool = null;

	/**
	 * Holds at most one Browse awaiting permission. While it is non-null, any other device not on
	 * the allow list gets a 501 in executeAction.
	 */
	protected ActionRequest m_AccessReq = null;
	/**
	 * Streaming tasks queued or running. Compound checks and updates are done inside
	 * synchronized(streamingTaskList) so the scan for a repeat client and the add do not
	 * interleave with removals.
	 */
	private Vector<HttpStreamingTask> streamingTaskList = new Vector<HttpStreamingTask>(m_corePoolSize);
	/**
	 * SQL selection fragments handed to CLMediaObject. Audio must have is_music = 1 and be WAV,
	 * MP3 by path or M4A by path; video is MP4/M4V by type and path, or any 3GP/3GPP path.
	 */
	private static final String SUPPORTED_AUDIO = " ((mime_type = 'audio/x-wav') or "
			+ "(mime_type = 'audio/mpeg' and _data like '%.mp3') or "
			+ "(mime_type = 'audio/mp4' and _data like '%.m4a')) and is_music = 1";
	private static final String SUPPORTED_IMAGE = "mime_type = 'image/bmp' or "
			+ "mime_type = 'image/x-ms-bmp' or "
			+ "mime_type = 'image/jpeg' or "
			+ "mime_type = 'image/png'";
	private static final String SUPPORTED_VIDEO = "(mime_type = 'video/mp4' and (_data like '%.mp4' or _data like '%.m4v')) or "
			+ "_data like '%.3gp' or "
			+ "_data like '%.3gpp'";

	/**
	 * Each map goes from a UPnP property name to a media store column. The maps are static and
	 * rebuilt by initPropertyMap. m_currentPropertyMap is replaced by every Browse or item query
	 * and then trimmed by the item builders.
	 */
	public static HashMap<String, String> basePropertyMap;
	public static HashMap<String, String> videoPropertyMap;
	public static HashMap<String, String> audioPropertyMap;
	public static HashMap<String, String> imagePropertyMap;
	public static HashMap<String, String> m_currentPropertyMap;

    // The local play-to tag carries a key made at start, so a network client can't forge it.
    static final String LocalPlayToKey = Long.toHexString(new SecureRandom().nextLong());
    /**
     * getLocalPlayToUri appends this after '?'. When streamingMediaContent finds it in the query,
     * it serves the type even if sharing for that type is off.
     */
    private static final String TagLocalPlayTo = "lpt=" + LocalPlayToKey;

	private CLMediaObject m_MediaObject;
	/**
	 * Serializes the MP4 reindex probe in streamingMediaContent, so only one MP4ReindexAPI
	 * instance is alive at a time.
	 */
	protected final Object mReindexLock = new Object();

	public ContentDirectory(IHufJS hufJS, DMSEngine engine) {
		super(hufJS, engine);

		// Event rate limit passed to the base Service eventing; moderated eventing is turned off
		// just below.
		m_maxEventRate = 2000;
		EVENTNS = "urn:schemas-upnp-org:event-1-0".concat("/CDS/");
		m_timer = new Timer("CDS Eventing Timer");

		bApplyModeratedEventing = false;

		// These variables are what the base class watches for GENA notifications.
		m_monitorStateVarList.add(SystemUpdateID);
		m_monitorStateVarList.add(ContainerUpdateIDs);
		m_monitorStateVarList.add(TransferIDs);

		// Initialize MediaObject according to enabled type.
		m_MediaObject = new CLMediaObject(m_HufJS.getActivity());
		// The selection fragments are set before any query is made, so each getAll* call is
		// already limited to the supported formats.
		m_MediaObject.setSupportVideo(SUPPORTED_VIDEO);
		m_MediaObject.setSupportAudio(SUPPORTED_AUDIO);
		m_MediaObject.setSupportImage(SUPPORTED_IMAGE);

		initPropertyMap();

		// Replaces the static pool each time a ContentDirectory is built; earlier instances then
		// see the new pool through the shared field.
		m_threadPool = new ThreadPoolExecutor(m_corePoolSize, m_maxPoolSize, m_keepAliveTime, TimeUnit.SECONDS, m_queue);
	}

	/**
	 * Indexes 0 to 3 of each projection are shared through basePropertyMap, and the type-specific
	 * properties are taken from indexes 4 and up of the matching projection array. The capacities
	 * are only sizing hints; video ends with 14 entries.
	 */
	public void initPropertyMap() {
		basePropertyMap = new HashMap<String, String>(4);
		basePropertyMap.put("id", CLMediaObject.baseProjection[0]);
		basePropertyMap.put("data", CLMediaObject.baseProjection[1]);
		basePropertyMap.put("mime_type", CLMediaObject.baseProjection[2]);
		basePropertyMap.put("dc:title", CLMediaObject.baseProjection[3]);

		imagePropertyMap = new HashMap<String, String>(8);
		imagePropertyMap.putAll(basePropertyMap);
		imagePropertyMap.put("dc:date", CLMediaObject.imgProjection[4]);
		imagePropertyMap.put("res@size", CLMediaObject.imgProjection[5]);
		imagePropertyMap.put("dc:creator", CLMediaObject.imgProjection[6]);
		imagePropertyMap.put("dc:description", CLMediaObject.imgProjection[7]);
		imagePropertyMap.put("upnp:albumArtURI", CLMediaObject.imgProjection[8]);

		audioPropertyMap = new HashMap<String, String>(10);
		audioPropertyMap.putAll(basePropertyMap);
		audioPropertyMap.put("dc:date", CLMediaObject.audioProjection[4]);
		audioPropertyMap.put("res@size", CLMediaObject.audioProjection[5]);
		audioPropertyMap.put("res@duration", CLMediaObject.audioProjection[6]);
		audioPropertyMap.put("upnp:album", CLMediaObject.audioProjection[7]);
		audioPropertyMap.put("upnp:artist", CLMediaObject.audioProjection[8]);

		videoPropertyMap = new HashMap<String, String>(13);
		videoPropertyMap.putAll(basePropertyMap);
		videoPropertyMap.put("dc:date", CLMediaObject.videoProjection[4]);
		videoPropertyMap.put("res@size", CLMediaObject.videoProjection[5]);
		videoPropertyMap.put("res@duration", CLMediaObject.videoProjection[6]);
		videoPropertyMap.put("upnp:album", CLMediaObject.videoProjection[7]);
		videoPropertyMap.put("upnp:artist", CLMediaObject.videoProjection[8]);
		videoPropertyMap.put("dc:creator", CLMediaObject.videoProjection[9]);
		videoPropertyMap.put("dc:description", CLMediaObject.videoProjection[10]);
		videoPropertyMap.put("dc:language", CLMediaObject.videoProjection[11]);
		videoPropertyMap.put("res@resolution", CLMediaObject.videoProjection[12]);
		videoPropertyMap.put("upnp:albumArtURI", CLMediaObject.videoProjection[13]);
	}

	/**
	 * Synchronized so that two Browse calls on this instance do not overwrite each other's
	 * m_currentPropertyMap between building the cursor and building the item nodes.
	 */
	public synchronized ActionResult Browse(ArgumentList argList) {
		ActionResult result = new ActionResult();

		int NumberReturned = 0;
		int TotalMatches = 0;

		//[1] Check number of arguments
		if(argList.size() != 6) {
			result.statusCode = 402;
			return result;
		}

		//[2] Check if the object is shared out.
		String ObjectID = argList.getArgument("ObjectID").getValue();
		// Runs before any query. Unknown IDs and IDs of types whose sharing is off both get 701,
		// no such object.
		if(!isShared(ObjectID)) {
			result.statusCode = 701;
			result.description = CDSConst.ErrorCode.code2String(result.statusCode);
			return result;
		}

		//[3] Check if the BrowseFlag is valid.
		String BrowseFlag = argList.getArgument("BrowseFlag").getValue();
		if(!isValidBrowseFlag(BrowseFlag)) {
			result.statusCode = 402;
			result.description = "BrowseFlag is invalid.";
			return result;
		}

		String Filter = argList.getArgument("Filter").getValue();
		int StartingIndex = argList.getArgument("StartingIndex").getIntegerValue();
		int RequestedCount = argList.getArgument("RequestedCount").getIntegerValue();
		String SortCriteria = argList.getArgument("SortCriteria").getValue();

		//[4] Check if the SortCriteria is valid.
		if(!isValidSortCriteria(SortCriteria)) {
			result.statusCode = 709;
			result.description = CDSConst.ErrorCode.code2String(result.statusCode);
			return result;
		}

		StringBuilder sbNode;
		Node didlNode = CreateDIDLLiteNode();
		if(BrowseFlag.equals("BrowseMetadata")) {
			// Get the Node for metadata of the object.
			String objectType = getObjectType(ObjectID);
			if(objectType.equals(ObjectType.CONTAINER)) {
				Node container = getContainerNode(ObjectID, Filter);
				if(container == null) {
					result.statusCode = 701;
					result.description = CDSConst.ErrorCode.code2String(result.statusCode);
					return result;
				}

				didlNode.addNode(container);
			}
			else {
				String type = getItemType(ObjectID);
				String id = getContentID(ObjectID);

				// getContentCursor also sets m_currentPropertyMap from Filter, and getItemNode
				// reads it while building the item from row 0.
				Cursor cur = getContentCursor(type, id, Filter);
				if(cur == null || cur.getCount() == 0) {
					if(cur != null)
						cur.close();
					result.statusCode = 701;
					result.description = CDSConst.ErrorCode.code2String(result.statusCode);
					return result;
				}

				Node item = getItemNode(type, id, cur);
				cur.close();

				didlNode.addNode(item);
			}
			// Metadata browse always reports exactly one object.
			NumberReturned = 1;
			TotalMatches = 1;
		}
		else { // BrowseFlag == BrowseDirectChildren
			// Since isShared accepts only "0" to "3" or prefixed IDs, an item such as "V42" maps
			// to "" here and returns an empty result with both counts at zero.
			String type = getContainerType(ObjectID);
			if(type.equals("")) {
				NumberReturned = 0;
				TotalMatches = 0;
			}
			else if(type.equals(ContainerType.ROOT)) {
				// Root children appear in the order video, music, pictures, and only for enabled
				// types, so both counts are 0 to 3.
				int nChildCount = 0;
				// Create Video folder.
				if(m_engine.m_bShareVideo) {
					didlNode.addNode(CreateVideoContainer(Filter));
					nChildCount++;
				}
				// Create Audio folder.
				if(m_engine.m_bShareAudio) {
					didlNode.addNode(CreateMusicContainer(Filter));
					nChildCount++;
				}
				// Create Image folder.
				if(m_engine.m_bShareImage) {
					didlNode.addNode(CreateImageContainer(Filter));
					nChildCount++;
				}
				NumberReturned = nChildCount;
				TotalMatches = nChildCount;
			}
			else {
				Cursor cur = getMediaGroupCursor(type, Filter, SortCriteria);
				if(cur != null) {
					// Build DIDL-Lite nodes
					int numberReturned = (RequestedCount == 0) ? (cur.getCount()) : RequestedCount;
					int idxEnd = StartingIndex + numberReturned;
					if(idxEnd > cur.getCount()) {
						idxEnd = cur.getCount();
					}

					int idx;
					Node itemNode;
					String id;
					// type holds a ContainerType value and is compared with ItemType, which works
					// because the strings are identical.
					if(type.equals(ItemType.IMAGE)) {
						for(idx = StartingIndex; idx < idxEnd; idx++) {
							// The id column is always in the projection, because
							// filter2PropertyMap includes every base key and the projection is
							// built before the item builders remove "id" from the shared map.
							id = m_MediaObject.getValue(cur, idx, basePropertyMap.get("id"));
							itemNode = CreateImageItem(id, cur, idx);
							didlNode.addNode(itemNode);
						}
					}
					else if(type.equals(ItemType.AUDIO)) {
						for(idx = StartingIndex; idx < idxEnd; idx++) {
							id = m_MediaObject.getValue(cur, idx, basePropertyMap.get("id"));
							itemNode = CreateMusicItem(id, cur, idx);
							didlNode.addNode(itemNode);
						}
					}
					else if(type.equals(ItemType.VIDEO)) {
						for(idx = StartingIndex; idx < idxEnd; idx++) {
							id = m_MediaObject.getValue(cur, idx, basePropertyMap.get("id"));
							itemNode = CreateVideoItem(id, cur, idx);
							didlNode.addNode(itemNode);
						}
					}

					// The number of item nodes actually emitted, while TotalMatches is the full
					// row count that paging is based on.
					NumberReturned = didlNode.getNNodes();
					TotalMatches = cur.getCount();
					cur.close();
				}
			}
		}

		//[5] Build response.
		sbNode = StringUtil.xmlFormalize(new StringBuilder(didlNode.toString()));

		// Result carries the DIDL-Lite after xmlFormalize. UpdateID is the fixed value 1,
		// independent of SystemUpdateID.
		result.responseArgs.addArgument("Result", sbNode.toString());
		result.responseArgs.addArgument("NumberReturned", String.valueOf(NumberReturned));
		result.responseArgs.addArgument("TotalMatches", String.valueOf(TotalMatches));
		result.responseArgs.addArgument("UpdateID", String.valueOf(1));

		return result;
	}

	public ActionResult GetSearchCapabilities(ArgumentList argList) {
		ActionResult result = new ActionResult();

		// Returns the fixed capability string given when the state variable was created.
		result.responseArgs.addArgument(SearchCapabilities.getArgument());

		return result;
	}

	public ActionResult GetSortCapabilities(ArgumentList argList) {
		ActionResult result = new ActionResult();

		result.responseArgs.addArgument(SortCapabilities.getArgument());

		return result;
	}

	public ActionResult GetSystemUpdateID(ArgumentList argList) {
		ActionResult result = new ActionResult();

		result.responseArgs.addArgument(SystemUpdateID.getArgument());

		return result;
	}

	public ActionResult GetSharingStatus(ArgumentList argList) {
		ActionResult result = new ActionResult();

		// Both values are whatever updateSharingStatus and updateProgress last stored, starting at
		// 1 and "0".
		result.responseArgs.addArgument(A_ARG_TYPE_SharingStatus.getArgument());
		result.responseArgs.addArgument(A_ARG_TYPE_Progress.getArgument());

		return result;
	}

	public void executeAction(ActionRequest ctlReq) {
		// Only Browse goes through the device permission check; every other action goes straight
		// to the base dispatcher.
		if(ctlReq.getActionName().equals(sBrowse)) {
			String macAddress = getMacAddress(ctlReq);
			// Without a MAC from either the cache or the header, the device cannot be checked
			// against the allow list, so the request is refused with 501.
			if(macAddress.length() == 0) {
				sendFaultActionControlResponse(ctlReq, 501, "");
				return;
			}

			if(m_engine.isAllowedDevice(macAddress) == false) {
				// Only one request can wait for permission at a time, so a second unknown device
				// gets 501 until the first is resolved.
				if(m_AccessReq != null) {
					sendFaultActionControlResponse(ctlReq, 501, "");
					return;
				}
				m_AccessReq = ctlReq;
				m_AccessReq.setMacAddress(macAddress);

				try {
					// A SocketException here is only printed; the request is still parked and the
					// notification is still sent.
					m_AccessReq.getSocket().getSocket().setSoTimeout(mSocketTimeout);
					setConnectionKeepAlive(m_AccessReq, true);
				} catch (SocketException e) {
					e.printStackTrace();
				}

				// Send AccessNotification
				ArgumentList returnedArgList = new ArgumentList();
				// FriendlyName comes from the request header and is "" when the header is missing.
				returnedArgList.addArgument(sFriendlyName, getFriendlyName(m_AccessReq));
				returnedArgList.addArgument(sMacAddress, macAddress);
				// DeviceName is the remote socket address, filled in only when no FriendlyName
				// header was sent; otherwise it is sent empty.
				if(getFriendlyName(m_AccessReq).equals("")) {
					returnedArgList.addArgument(sDeviceName, getDeviceName(m_AccessReq));
				}
				else {
					returnedArgList.addArgument(sDeviceName, "");
				}
				actionCallback(sAccessNotification, returnedArgList);
				return; // Immediately return. Wait for AllowRequest.
			}
		}

		// Also reached by a Browse from an allowed device, which the base class runs at once.
		super.executeAction(ctlReq);
	}

	private String getFriendlyName(ActionRequest ctlReq) {
		// Returns an empty string when the request has no FriendlyName header.
		return (ctlReq.hasHeader("FriendlyName") ? ctlReq.getHeaderValue("FriendlyName") : "");
	}

	private String getDeviceName(ActionRequest ctlReq) {
		Socket sock = ctlReq.getSocket().getSocket();

		// Uses the socket address's toString form, which has the host part, the address and the
		// port.
		return sock.getRemoteSocketAddress().toString();
	}

	/*-------------------------------------------*/
	/* Function : getMacAddress
	/* Desc.  : Get the MAC address of incoming request which may be:
	/*	          (a) From DMS internal cache (IP-MAC table) or
	/*          (b) From MacAddress header, when the cache has no entry
	/*-------------------------------------------*/
	private String getMacAddress(ActionRequest ctlReq) {
		// A null request yields an empty string, which executeAction treats as an unknown MAC.
		if(ctlReq == null) {
			return "";
		}

		String macAddress = "";

		// One: get from DMS internal cache (IP-MAC table)
		String ip = ctlReq.getRemoteAddress();
		// A request with an empty remote address skips the engine cache and goes straight to the
		// header.
		if(ip.length() > 0) {
			macAddress = m_engine.getMacFromIP(ip);
			// An IP that is not in the ARP table gives no MAC.
			if(macAddress == null) {
				macAddress = "";
			}
			if(macAddress.length() > 0) {
				// Copies the cached MAC into the request header, so the header and the cache agree
				// for anything that reads the header later.
				ctlReq.setHeader(sMacAddress, macAddress);
				return macAddress;
			}
		}

		// Two: get from HTTP Header
		if(ctlReq.hasHeader(sMacAddress)) {
			String headerMac = ctlReq.getHeaderValue(sMacAddress);
			// A header that is blank after trimming is ignored and the method returns "".
			if(headerMac.trim().length() > 0) {
				return headerMac;
			}
		}

		return macAddress;
	}

	/**
	 * Sets the TCP SO_KEEPALIVE option on the request's socket. Returns true only when the option
	 * was set; a null at any level or any exception gives false.
	 */
	protected boolean setConnectionKeepAlive(HTTPRequest httpReq, boolean bKeepAlive) {
		boolean bRet = false;

		try {
			if(httpReq != null) {
				HTTPSocket httpSock = httpReq.getSocket();
				if(httpSock != null) {
					Socket sock = httpReq.getSocket().getSocket();
					if(sock != null) {
						sock.setKeepAlive(bKeepAlive);
						bRet = true;
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

    public void invokeAccessReq(boolean bAllow) {
    	// Called with the user's decision. With nothing parked there is nothing to answer.
    	if(m_AccessReq == null) {
    		return;
    	}
		// If the parked socket is already closed, for example after the 80 second timeout, the
		// callback gets "Fail: Socket Timeout" and the slot is cleared so a new device can be
		// parked.
		if(m_AccessReq.getSocket().getSocket().isClosed()) {
			setConnectionKeepAlive(m_AccessReq, false);

			ArgumentList returnedArgList = new ArgumentList();
			returnedArgList.addArgument(sStatus, "Fail: Socket Timeout");
			actionCallback(sAllowRequest, returnedArgList);
			m_AccessReq = null;
			return;
		}

    	// The decision is carried out on a separate thread, so the caller is not held while Browse
    	// runs and the response is written to the client's socket. The thread is named
    	// "RunReqThred//#Browse".
    	class RunReqThread extends Thread {
    		private boolean mAllow = false;
    		private Service mService = null;

    		public RunReqThread(boolean bAllow, Service service) {
                super("RunReqThred//".concat('#' + sBrowse));
                this.mAllow = bAllow;
                this.mService = service;
    		}

    		@Override
            public void run() {
    			// A denied device gets 501 "Access Denied", and the callback still reports
    			// success, because the deny itself was delivered.
    			if(!mAllow) { // Deny
    				sendFaultActionControlResponse(m_AccessReq, 501, "Access Denied");
    				setConnectionKeepAlive(m_AccessReq, false);

    				// Send Ok back to server if AllowRequest
    				ArgumentList returnedArgList = new ArgumentList();
    				returnedArgList.addArgument(sStatus, "Success: return deny");
    				actionCallback(sAllowRequest, returnedArgList);
    				m_AccessReq = null;
    				return;
    			}

    			// This is the MAC that executeAction stored on the request when it was parked.
    			String macAddress = m_AccessReq.getMacAddress();
    			if(macAddress.length() == 0) {
    				sendFaultActionControlResponse(m_AccessReq, 501, "Cannot retreive MacAddress to ask access permission.");
    				setConnectionKeepAlive(m_AccessReq, false);

    				// Send Fail back to server if AllowRequest
    				ArgumentList returnedArgList = new ArgumentList();
    				returnedArgList.addArgument(sStatus, "Fail");
    				actionCallback(sAllowRequest, returnedArgList);
    				m_AccessReq = null;
    				return;
    			}

    			// Once the device is added, its later Browse calls pass the check in executeAction
    			// directly.
    			m_engine.addToAllowList(macAddress);

    			String actionName = m_AccessReq.getActionName();
    			String serviceType = m_AccessReq.getServiceType();
    			ArgumentList requestArgList = m_AccessReq.getArgumentList();

    			// Dynamically invoke method by reflection [BEGIN] ==============================
    			Method funcObj = null;
    			Class<?> clazz = mService.getClass();
    	        try {
					// Looks up a public method named after the action that takes the request's
					// ArgumentList class, which resolves to Browse here. On failure funcObj stays
					// null and no invoke is made.
					funcObj = clazz.getMethod(actionName, new Class[]{requestArgList.getClass()});
				} catch (SecurityException e) {
	    			Logger.debug(TAG, "[invokeAccessReq][RunReqThread] Security exception: " + actionName);
	    			invalidActionControlRecieved(m_AccessReq);
				} catch (NoSuchMethodException e) {
	    			Logger.debug(TAG, "[invokeAccessReq][RunReqThread] No action: " + actionName);
	    			invalidActionControlRecieved(m_AccessReq);
				}

    			// Prepare actionResult object and invoke method
    	        ActionResult retObj = null;
    	        if(funcObj != null) {
    	        	try {
	    				// Runs the action on this service. Because Browse is synchronized, this
	    				// waits for any Browse already running. Any reflection failure only logs
	    				// and leaves retObj null.
	    				retObj = (ActionResult)funcObj.invoke(mService, new Object[]{requestArgList});
	    			} catch (IllegalArgumentException e) {
	    				Logger.debug(TAG, "[invokeAccessReq][RunReqThread] IllegalArgumentException: " + actionName);
	    			} catch (IllegalAccessException e) {
	    				Logger.debug(TAG, "[invokeAccessReq][RunReqThread] IllegalAccessException: " + actionName);
	    			} catch (InvocationTargetException e) {
	    				Logger.debug(TAG, "[invokeAccessReq][RunReqThread] InvocationTargetException: " + actionName);
					}
    	        }
    	        // Dynamically invoke method by reflection [END] ==============================

    			if(retObj != null) {
					// Send Ok back to server if AllowRequest
					ArgumentList returnedArgList = new ArgumentList();
					// An action error such as 701 goes to the client as a fault, and the callback
					// gets "Success: 701 (" plus the description and ")", because the decision was
					// still carried out.
					if(retObj.statusCode != 200) { // Invalid action
						sendFaultActionControlResponse(m_AccessReq, retObj.statusCode, retObj.description);
						returnedArgList.addArgument(sStatus, "Success: " + retObj.statusCode + " (" + retObj.description + ")");
					}
					else {
						ActionResponse actionRes = new ActionResponse();
						actionRes.setResponse(actionName, serviceType, retObj.responseArgs);
						
						m_AccessReq.post(actionRes);
						
						returnedArgList.addArgument(sStatus, "Success: 200 OK");
					}
					// Clearing m_AccessReq at the end is what lets executeAction park the next
					// unknown device.
					setConnectionKeepAlive(m_AccessReq, false);
					actionCallback(sAllowRequest, returnedArgList);
					m_AccessReq = null;
    			}
    			else {
    				sendFaultActionControlResponse(m_AccessReq, 501, "");
					setConnectionKeepAlive(m_AccessReq, false);

					// Send Fail back to server if AllowRequest
    				ArgumentList returnedArgList = new ArgumentList();
					returnedArgList.addArgument(sStatus, "Fail");
					actionCallback(sAllowRequest, returnedArgList);
					m_AccessReq = null;
    			}
    		}
    	};

    	new RunReqThread(bAllow, this).start();
    }

	public void updateSystemUpdateID(int id) {
		// Events only on a real change; setting the current ID again sends nothing.
		if(SystemUpdateID.getIntegerValue() != id) {
			SystemUpdateID.setValue(id);
			addToNotifyList(SystemUpdateID);

			notifyPropertyChange();
		}
	}

	public void updateSharingStatus(int status) {
		A_ARG_TYPE_SharingStatus.setValue(status);
	}

	public void updateProgress(String progress) {
		A_ARG_TYPE_Progress.setValue(progress);
	}

	private boolean isValidSortCriteria(String sort) {
		// An empty or null criteria string is valid and leaves the default order.
		if(sort == null || sort.length() == 0) {
			return true;
		}

		// Each comma-separated key may have one leading + or -. For example, "+dc:title,-res@size"
		// passes, but "upnp:genre" fails the whole criteria.
		String[] sorts = sort.split(",");
		for(int i = 0; i < sorts.length; i++) {
			boolean bFound = false;
			String sortKey = sorts[i].trim();
			if(sortKey.startsWith("+") || sortKey.startsWith("-")) {
				sortKey = sortKey.substring(1, sortKey.length());
			}
			StringTokenizer strToken = new StringTokenizer("dc:title,dc:date,dc:creator,upnp:album,upnp:artist,res@size,res@duration", ",");
			while(strToken.hasMoreTokens()) {
				if(sortKey.equals(strToken.nextToken())) {
					bFound = true;
					break;
				}
			}
			if(!bFound) {
				return false;
			}
		}
		return true;
	}

	private boolean isValidBrowseFlag(String flag) {
		// Exact, case-sensitive match against the two flags Browse supports.
		return (flag.equals("BrowseMetadata") || flag.equals("BrowseDirectChildren"));
	}

	/**
	 * Rebuilds m_currentPropertyMap from the filter before building the sort order, so a sort key
	 * whose property the filter leaves out is dropped. For example, Filter "dc:title" with
	 * SortCriteria "+dc:date" queries in default order. An unknown type returns null and leaves
	 * the map as it was.
	 */
	private Cursor getMediaGroupCursor(String type, String filter, String sortCriteria) {
		String sortOrder;
		Cursor cur = null;
		if(type.equals(ContainerType.IMAGE)) {
			m_currentPropertyMap = filter2PropertyMap(imagePropertyMap, filter);
			sortOrder = sortCriteria2SQLOrder(sortCriteria, m_currentPropertyMap);
			cur = m_MediaObject.getAllImage(getProjection(m_currentPropertyMap), sortOrder);
		}
		else if(type.equals(ContainerType.AUDIO)) {
			m_currentPropertyMap = filter2PropertyMap(audioPropertyMap, filter);
			sortOrder = sortCriteria2SQLOrder(sortCriteria, m_currentPropertyMap);
			cur = m_MediaObject.getAllAudio(getProjection(m_currentPropertyMap), sortOrder);
		}
		else if(type.equals(ContainerType.VIDEO)) {
			m_currentPropertyMap = filter2PropertyMap(videoPropertyMap, filter);
			sortOrder = sortCriteria2SQLOrder(sortCriteria, m_currentPropertyMap);
			cur = m_MediaObject.getAllVideo(getProjection(m_currentPropertyMap), sortOrder);
		}
		return cur;
	}

	/**
	 * Same filtering as getMediaGroupCursor, but for one row by media store id and with no sort
	 * order.
	 */
	private Cursor getContentCursor(String type, String id, String filter) {
		Cursor cur = null;
		if(type.equals(ItemType.IMAGE)) {
			m_currentPropertyMap = filter2PropertyMap(imagePropertyMap, filter);
			cur = m_MediaObject.getImage(id, getProjection(m_currentPropertyMap));
		}
		else if(type.equals(ItemType.AUDIO)) {
			m_currentPropertyMap = filter2PropertyMap(audioPropertyMap, filter);
			cur = m_MediaObject.getAudio(id, getProjection(m_currentPropertyMap));
		}
		else if(type.equals(ItemType.VIDEO)) {
			m_currentPropertyMap = filter2PropertyMap(videoPropertyMap, filter);
			cur = m_MediaObject.getVideo(id, getProjection(m_currentPropertyMap));
		}
		return cur;
	}

	private Node getContainerNode(String id, String filter) {
		// Any ID other than "0" to "3" gives null, which Browse reports as 701.
		return (id.equals(ID_ROOT) ? CreateRootContainer(filter) :
				id.equals(ID_PICTURE) ? CreateImageContainer(filter) :
				id.equals(ID_MUSIC) ? CreateMusicContainer(filter) :
				id.equals(ID_VIDEO) ? CreateVideoContainer(filter) : null);
	}

	private Node getItemNode(String type, String id, Cursor cur) {
		// The item cursor holds a single object, so its data is read from row 0.
		return (type.equals(ItemType.IMAGE) ? CreateImageItem(id, cur, 0) :
				type.equals(ItemType.AUDIO) ? CreateMusicItem(id, cur, 0) :
				type.equals(ItemType.VIDEO) ? CreateVideoItem(id, cur, 0) : null);
	}

	private String getObjectType(String objectID)
	{
		// The exact IDs "0" to "3" are containers, IDs starting with P, M or V are items, and
		// anything else is "".
		return (!objectID.equals(ID_ROOT) && !objectID.equals(ID_PICTURE) && !objectID.equals(ID_MUSIC) && !objectID.equals(ID_VIDEO) ? 
				(!objectID.startsWith(ID_PREFIX_PICTURE) && !objectID.startsWith(ID_PREFIX_MUSIC) && !objectID.startsWith(ID_PREFIX_VIDEO) ? "" : ObjectType.ITEM) :
				ObjectType.CONTAINER);
	}

	private boolean isShared(String objectID) {
		// The root is always shared, while containers and items need their type's sharing flag.
		return (
				objectID.equals(ID_ROOT) ||
				(objectID.equals(ID_PICTURE) && m_engine.m_bShareImage) ||
				(objectID.equals(ID_MUSIC) && m_engine.m_bShareAudio) ||
				(objectID.equals(ID_VIDEO) && m_engine.m_bShareVideo) ||
				(objectID.startsWith(ID_PREFIX_PICTURE) && m_engine.m_bShareImage) ||
				(objectID.startsWith(ID_PREFIX_MUSIC) && m_engine.m_bShareAudio) ||
				(objectID.startsWith(ID_PREFIX_VIDEO) && m_engine.m_bShareVideo)
				);
	}

	private String getContainerType(String objectID) {
		// Uses prefix matching, but after isShared only "0" to "3" and P/M/V IDs reach here, so
		// the result matches those containers exactly and item IDs give "".
		return (objectID.startsWith(ID_ROOT) ? ContainerType.ROOT :
				objectID.startsWith(ID_PICTURE) ? ContainerType.IMAGE :
				objectID.startsWith(ID_MUSIC) ? ContainerType.AUDIO :
				objectID.startsWith(ID_VIDEO) ? ContainerType.VIDEO : "");
	}

	private String getItemType(String objectID) {
		return (objectID.startsWith(ID_PREFIX_PICTURE) ? ItemType.IMAGE :
				objectID.startsWith(ID_PREFIX_MUSIC) ? ItemType.AUDIO :
				objectID.startsWith(ID_PREFIX_VIDEO) ? ItemType.VIDEO : "");
	}

	private String getContentID(String objectID) {
		// Drops the one-letter prefix, so "M17" becomes "17"; an unprefixed ID is returned
		// unchanged.
		return (objectID.startsWith(ID_PREFIX_PICTURE) || objectID.startsWith(ID_PREFIX_MUSIC) || objectID.startsWith(ID_PREFIX_VIDEO) ? objectID.substring(1) : objectID);
	}

	private String generateContentUri(String type, String id, String ext) {
		StringBuilder uri = new StringBuilder("http://");
		uri.append(m_engine.getRootURL());
		if(type.equals(ItemType.IMAGE))
			uri.append(FOLDERNAME_IMAGE);
		else if(type.equals(ItemType.AUDIO))
			uri.append(FOLDERNAME_AUDIO);
		else if(type.equals(ItemType.VIDEO))
			uri.append(FOLDERNAME_VIDEO);
		uri.append("/").append(id).append(".").append(ext);
		return uri.toString();
	}

	private String generateAlbumArtUri(String type, String id) {
		// Same form as the content URI but under the TN folder and always ending in .jpg, for
		// example Music/TN/17.jpg.
		StringBuilder uri = new StringBuilder("http://");
		uri.append(m_engine.getRootURL());
		if(type.equals(ItemType.IMAGE)) {
			uri.append(FOLDERNAME_IMAGE);
		}
		else if(type.equals(ItemType.AUDIO)) {
			uri.append(FOLDERNAME_AUDIO);
		}
		else if(type.equals(ItemType.VIDEO)) {
			uri.append(FOLDERNAME_VIDEO);
		}
		uri.append("/").append(FOLDERNAME_THUMB);
		uri.append("/").append(id).append(".").append("jpg");
		return uri.toString();
	}

	private Node CreateDIDLLiteNode()
	{
		// Create DIDL-Lite node
		Node didlNode = new Node("DIDL-Lite");
		// Default namespace plus the dc and upnp prefixes used by the title, class and item
		// property nodes.
		didlNode.setAttribute("xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
		didlNode.setNameSpace("dc", "http://purl.org/dc/elements/1.1/");
		didlNode.setNameSpace("upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");

		return didlNode;
	}

	private int getRootShareFolderNumber() {
		// Counts enabled types, 0 to 3, which matches the number of children Browse emits under
		// the root.
		int nChildCount = 0;
		if(m_engine.m_bShareVideo) nChildCount++;
		if(m_engine.m_bShareAudio) nChildCount++;
		if(m_engine.m_bShareImage) nChildCount++;

		return nChildCount;
	}

	private Node CreateRootContainer(String filter) {
		// Create Container node
		Node container;
		container = new Node("container");
		container.addAttribute("id", ID_ROOT);
		// "-1" marks the root as having no parent.
		container.addAttribute("parentID", "-1");

		// Optional: childCount attribute
		if(filter.indexOf("*") >= 0 || filter.indexOf("childCount") >= 0) {
			container.addAttribute("childCount", String.valueOf(getRootShareFolderNumber()));
		}

		container.addAttribute("restricted", "1");

		Node titleNode = new Node("dc", "title");
		titleNode.addValue("Root");
		container.addNode(titleNode);

		Node classNode = new Node("upnp", "class");
		classNode.addValue("object.container");
		container.addNode(classNode);

		return container;
	}

	private Node CreateImageContainer(String filter) {
		// Create Container node
		Node container;
		container = new Node("container");
		container.addAttribute("id", ID_PICTURE);
		container.addAttribute("parentID", ID_ROOT);

		// Optional: childCount attribute
		if(filter.indexOf("*") >= 0 || filter.indexOf("childCount") >= 0) {
			// The count comes from a full image query, which runs only when childCount was asked
			// for, and the cursor is closed right away.
			Cursor cursor = m_MediaObject.getAllImage();
			int count = 0;
			if(cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
			container.addAttribute("childCount", Integer.toString(count));
		}

		container.addAttribute("restricted", "1");

		Node titleNode = new Node("dc", "title");
		titleNode.addValue("Pictures");
		container.addNode(titleNode);

		Node classNode = new Node("upnp", "class");
		classNode.addValue("object.container");
		container.addNode(classNode);

		return container;
	}

	private Node CreateMusicContainer(String filter) {
		Node container;
		container = new Node("container");
		container.addAttribute("id", ID_MUSIC);
		container.addAttribute("parentID", ID_ROOT);

		// Optional: childCount attribute
		if(filter.indexOf("*") >= 0 || filter.indexOf("childCount") >= 0) {
			// Same count-on-demand pattern as the image container, over all supported audio.
			Cursor cursor = m_MediaObject.getAllAudio();
			int count = 0;
			if(cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
			container.addAttribute("childCount", Integer.toString(count));
		}

		container.addAttribute("restricted", "1");

		Node titleNode = new Node("dc", "title");
		titleNode.addValue("Music");
		container.addNode(titleNode);

		Node classNode = new Node("upnp", "class");
		classNode.addValue("object.container");
		container.addNode(classNode);

		return container;
	}

	private Node CreateVideoContainer(String filter) {
		Node container;
		container = new Node("container");
		container.addAttribute("id", ID_VIDEO);
		container.addAttribute("parentID", ID_ROOT);

		// Optional: childCount attribute
		if(filter.indexOf("*") >= 0 || filter.indexOf("childCount") >= 0) {
			// Same count-on-demand pattern, over all supported video.
			Cursor cursor = m_MediaObject.getAllVideo();
			int count = 0;
			if(cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
			container.addAttribute("childCount", Integer.toString(count));
		}

		container.addAttribute("restricted", "1");

		Node titleNode = new Node("dc", "title");
		titleNode.addValue("Video");
		container.addNode(titleNode);

		Node classNode = new Node("upnp", "class");
		classNode.addValue("object.container");
		container.addNode(classNode);

		return container;
	}

	private Node CreateImageItem(String id, Cursor cur, int idx) {
		// Create item node
		CDSItemNode node = new CDSItemNode(ID_PREFIX_PICTURE.concat(id), ID_PICTURE);
		node.setClass(ContentDirectory.UPnPClass.IMAGE);

		// Set up additional property
		String ext = MiscUtils.getExtension(m_MediaObject.getValue(cur, idx, imagePropertyMap.get("data")));
		String uri = generateContentUri(ItemType.IMAGE, id, ext);
		node.setContentURL(uri);
		node.setProtocolInfo(m_MediaObject.getProtocolInfo(cur, idx));

		// Keeps the URI up to its last slash and inserts the thumbnail folder, so a URI ending in
		// Pictures/5.jpg gives one ending in Pictures/TN/5.jpg. Every image item gets one.
		String uri_thumb = uri.substring(0, uri.lastIndexOf("/") + 1).concat(FOLDERNAME_THUMB).concat("/").concat(id).concat(".jpg");
		node.setProperty("upnp:albumArtURI", uri_thumb);

		// Filter out property (id、data、mime_type、upnp:albumArtURI)
		m_currentPropertyMap.remove("id");
		m_currentPropertyMap.remove("data");
		m_currentPropertyMap.remove("mime_type");
		m_currentPropertyMap.remove("upnp:albumArtURI"); 

		setItemProperties(node, m_currentPropertyMap, cur, idx, false);

		return node;
	}

	private Node CreateMusicItem(String id, Cursor cur, int idx) {
		// Music items use "M" plus the id under container "2".
		CDSItemNode node = new CDSItemNode(ID_PREFIX_MUSIC.concat(id), ID_MUSIC);
		node.setClass(ContentDirectory.UPnPClass.AUDIO);

		// Set up additional property
		String ext = MiscUtils.getExtension(m_MediaObject.getValue(cur, idx, audioPropertyMap.get("data")));
		String uri = generateContentUri(ItemType.AUDIO, id, ext);
		node.setContentURL(uri);
		node.setProtocolInfo(m_MediaObject.getProtocolInfo(cur, idx));

		// Album art is advertised only when the media store has art for this numeric id, so the id
		// must parse as a long.
		if(m_MediaObject.hasAudioAlbumArt(Long.parseLong(id))) {
			String uri_thumb = uri.substring(0, uri.lastIndexOf("/") + 1).concat(FOLDERNAME_THUMB).concat("/").concat(id).concat(".jpg");
			node.setProperty("upnp:albumArtURI", uri_thumb);
		}

		// res@size is left out for MP4 resources.
		String mime_type = m_MediaObject.getValue(cur, idx, audioPropertyMap.get("mime_type"));
		boolean bMP4Resource = false;
		// res@size is then skipped for audio/mp4 items, compared without regard to case.
		if(mime_type.equalsIgnoreCase("audio/mp4")) {
			bMP4Resource = true;
		}

		// upnp:albumArtURI is not in the audio map, so only the three base keys need removing
		// here.
		m_currentPropertyMap.remove("id");
		m_currentPropertyMap.remove("data");
		m_currentPropertyMap.remove("mime_type");

		setItemProperties(node, m_currentPropertyMap, cur, idx, bMP4Resource);

		return node;
	}

	private Node CreateVideoItem(String id, Cursor cur, int idx) {
		// Video items use "V" plus the id under container "3".
		CDSItemNode node = new CDSItemNode(ID_PREFIX_VIDEO.concat(id), ID_VIDEO);
		node.setClass(ContentDirectory.UPnPClass.VIDEO);

		// Set up additional property
		String ext = MiscUtils.getExtension(m_MediaObject.getValue(cur, idx, videoPropertyMap.get("data")));
		String uri = generateContentUri(ItemType.VIDEO, id, ext);
		node.setContentURL(uri);
		node.setProtocolInfo(m_MediaObject.getProtocolInfo(cur, idx));

		// A thumbnail URI is set for every video item, using the same derivation as for images.
		String uri_thumb = uri.substring(0, uri.lastIndexOf("/") + 1).concat(FOLDERNAME_THUMB).concat("/").concat(id).concat(".jpg");
		node.setProperty("upnp:albumArtURI", uri_thumb);

		// res@size is left out for MP4 resources, as for audio items.
		String mime_type = m_MediaObject.getValue(cur, idx, videoPropertyMap.get("mime_type"));
		boolean bMP4Resource = false;
		if(mime_type.equalsIgnoreCase("video/mp4")) {
			bMP4Resource = true;
		}

		m_currentPropertyMap.remove("id");
		m_currentPropertyMap.remove("data");
		m_currentPropertyMap.remove("mime_type");
		m_currentPropertyMap.remove("upnp:albumArtURI");

		setItemProperties(node, m_currentPropertyMap, cur, idx, bMP4Resource);

		return node;
	}

	private void setItemProperties(CDSItemNode itemNode, HashMap<String, String> propMap, Cursor cur, int idx, boolean bMP4Resource) {
		String[] keys = new String[propMap.size()];

		// Emits every key left in the map, in HashMap order, so the order of the properties is not
		// fixed.
		String[] keys1 = propMap.keySet().toArray(keys);
		String value = null;
		for(int i=0; i<keys1.length; i++) {
			value = m_MediaObject.getValue(cur, idx, propMap.get(keys1[i]));
			if(value != null && keys1[i].equals("res@duration")) {
				// Duration is stored in milliseconds and converted to whole seconds before
				// formatting, so 125000 becomes 125.
				value = MiscUtils.getTimeString(Integer.parseInt(value)/1000);
			}
			else if(value != null && keys1[i].equals("dc:date")) {
				// The date is stored in seconds and converted to milliseconds for the formatter.
				value = MiscUtils.getDateTimeString((Long.parseLong(value) * 1000));
			}
			else if(value != null && keys1[i].equals("res@size") && bMP4Resource) {
				// A non-null res@size is left off MP4 resources; a null value still reaches
				// setProperty.
				continue;
			}
			itemNode.setProperty(keys1[i], value);
		}
	}

	private HashMap<String, String> filter2PropertyMap(HashMap<String, String> targetMap, String filter) {
		HashMap<String, String> propertyMap = new HashMap<String, String>();

		// Only the exact string "*" selects every property of the type.
		if(filter.equals("*")) {
			propertyMap.putAll(targetMap);
		} 
		else {
			// Otherwise the base keys are always kept and each listed known property is added. For
			// audio, "dc:title,res@size" gives id, data, mime_type, dc:title and res@size. Unknown
			// names are ignored, and an empty filter keeps only the base keys.
			String[] filters = filter.split(",");
			propertyMap.putAll(basePropertyMap);
			for(int i=0; i<filters.length; i++) {
				String key = filters[i].trim();
				if(!propertyMap.containsKey(key)) {
	    			String value = targetMap.get(key);
					if(value != null) {
						propertyMap.put(key, value);
					}	        			
				}
			}
		}
		return propertyMap;
	}

	private String[] getProjection(HashMap<String, String> map) {
		String[] projection = new String[map.size()];
		// The projection follows the map's value order; rows are later read by column name, so the
		// order does not matter.
		String[] projection1 = map.values().toArray(projection);
		return projection1;
	}

	private String sortCriteria2SQLOrder(String sortCriteria, HashMap<String, String> propertyMap) {
		if(sortCriteria == null || sortCriteria.length() == 0) {
			return null;
		}

		// Example: "-dc:date,+dc:title" with both keys present gives the date column followed by "
		// DESC", a comma, then the title column. Keys not in the map are skipped, and if none
		// remain, null is returned and the query uses its default order.
		String[] sorts = sortCriteria.split(",");
		String sortOrder = "";
		for(int i = 0; i < sorts.length; i++) {
			String key = sorts[i].trim();
			String direction = "";
			if(key.startsWith("+")) {
				key = key.substring(1);
			}
			else if(key.startsWith("-")) {
				direction = "DESC";
				key = key.substring(1);
			}
			if(propertyMap.containsKey(key)) {
				sortOrder += propertyMap.get(key);
				if(direction.length() > 0) {
					sortOrder += " " + direction;
				}
				sortOrder += ",";
			}
		}
		sortOrder = (sortOrder.length() == 0 ? null : sortOrder.substring(0, sortOrder.length() - 1));
		return sortOrder;
	}

	public String getLocalPlayToUri(String type, String id) {
		StringBuilder uri = new StringBuilder();
		Cursor cur = null;
		// Queries with a null projection, and uses only the data column from row 0 to get the file
		// extension.
		if(type.equals(ItemType.IMAGE))
			cur = m_MediaObject.getImage(id, null);
		else if(type.equals(ItemType.AUDIO))
			cur = m_MediaObject.getAudio(id, null);
		else if(type.equals(ItemType.VIDEO))
			cur = m_MediaObject.getVideo(id, null);

		if(cur != null)
		{
			String ext = MiscUtils.getExtension(m_MediaObject.getValue(cur, 0, basePropertyMap.get("data")));
			// The tag makes the stream request succeed even when sharing for this type is off;
			// unknown types give a null cursor and an empty URI.
			uri.append(generateContentUri(type, id, ext)).append("?").append(TagLocalPlayTo);
			cur.close();
		}
		return uri.toString();
	}

	public String getLocalAlbumArtUri(String type, String id) {
		StringBuilder uri = new StringBuilder();
		Cursor cur = null;
		// Audio gives an album art URI only when the item exists and has art, images whenever the
		// item exists, and video never; in every other case the result is "".
		if(type.equals(ItemType.AUDIO)) {
			cur = m_MediaObject.getAudio(id, null);
			boolean bHasAlbumArt = m_MediaObject.hasAudioAlbumArt(Long.parseLong(id));
			if(cur != null && bHasAlbumArt) {
				cur.close();
				Logger.debug(TAG, "[getLocalAlbumArtUri] audio albumArt = " + generateAlbumArtUri(type, id));
				return generateAlbumArtUri(type, id);
			}
		}
		else if(type.equals(ItemType.IMAGE)) {
			cur = m_MediaObject.getImage(id, null);
			if(cur != null) {
				cur.close();
				Logger.debug(TAG, "[getLocalAlbumArtUri] image albumArt = " + generateAlbumArtUri(type, id));
				return generateAlbumArtUri(type, id);
			}
		}
		else if(type.equals(ItemType.VIDEO)) {
			// No album art is generated for video.
		}
		if(cur != null) {
			cur.close();
		}

		return uri.toString();
	}

	public boolean isContentDirectoryURI(String uri) {
		// Expects the path without a leading slash: "Music/17.mp3" matches, while "/Music/17.mp3"
		// has an empty first segment and does not.
		String[] splits = uri.split("/");
		return (splits != null && splits.length > 0 && 
				(splits[0].equals(FOLDERNAME_IMAGE) || splits[0].equals(FOLDERNAME_AUDIO) || splits[0].equals(FOLDERNAME_VIDEO)));
	}

	public void streamingMediaContent(HTTPRequest httpReq, String cdsUri)
	{
		boolean isLocalPlayTo = false;
		// The query is used only to look for the local play-to tag and is cut off before the path
		// is split.
		int idxQues = cdsUri.indexOf("?");
		if(idxQues != -1) {
            // Only the local play-to tag is checked in the query.
			if(cdsUri.indexOf(TagLocalPlayTo, idxQues + 1) != -1) {
				isLocalPlayTo = true;
			}
			cdsUri = cdsUri.substring(0, idxQues);
		}

		String[] uris = cdsUri.split("/");
		// Accepts two segments, as in Video/42.mp4, or three, as in Music/TN/17.jpg; any other
		// shape gets 400.
		if(!(uris.length > 1 && uris.length <= 3)) {
			httpReq.returnBadRequest();
			return;
		}

		// Check if sharing of the content type is enabled.
		String type;
		boolean isThumbnail = false;
		boolean isImage = false;
		String id = "";
		byte[] fileByte = new byte[0];
		InputStream is = null;

		// An unknown folder gives "", which isShareableType rejects, so it gets 404 unless the
		// local play-to tag is present.
		type = getItemTypeByFolderName(uris[0]);
		if(isLocalPlayTo || isShareableType(type)) {
			if(uris.length == 3) {
				// In a three-segment path the middle segment must be the thumbnail folder.
				if(uris[1].equals(FOLDERNAME_THUMB)) {
					isThumbnail = true;
				}
				else {
					Logger.debug(TAG, "[streamingMediaContent] wrong uri, return 400 bad request.");
					httpReq.returnBadRequest();
					return;
				}
			}
			// Marks a full image, which like a thumbnail may not be sent in streaming transfer
			// mode.
			if(uris.length == 2 && uris[0].equals(FOLDERNAME_IMAGE)) {
				isImage = true;
			}

			// Check if the content URI is valid.
			String filename = uris[uris.length - 1];
			// The id is the file name up to its last dot; a name with no dot leaves the id empty.
			int idx = filename.lastIndexOf(".");
			if(idx != -1) {
				id = filename.substring(0, idx);
			}
			Cursor cur = m_MediaObject.getMediaCursor(type, id);
			// Every request, thumbnails included, needs the media store row to exist, or it gets
			// 404.
			if(cur == null || cur.getCount() == 0) {
				Logger.debug(TAG, "[streamingMediaContent] cannot query this item, return 404 not found.");
				if(cur != null)
					cur.close();
				httpReq.returnFileNotFound();
				return;
			}

			HashMap<String, String> map = getPropertyMap(type);
			HTTPResponse httpRes = new HTTPResponse();
			httpRes.setStatusCode(200);

			/****** [BEGIN] DLNA Headers for GET/POST Request and Response messages *******/
			if(httpReq.hasHeader("getcontentFeatures.dlna.org")) {
				// A getcontentFeatures header with any value other than "1" gets 400.
				if(!httpReq.getContentFeatures().equals("1")) {
					httpReq.returnBadRequest();
					cur.close();
					return;
				}
				String The4thProtocolInfo;
				// The DLNA fourth protocolInfo field is chosen by which folder name appears in the
				// request URI after its first character; if none appears, the request gets 400.
				if(httpReq.getURI().indexOf("Pictures") > 0) {
					The4thProtocolInfo = m_MediaObject.getThe4thProtoconInfo("Image", id);
				}
				else if(httpReq.getURI().indexOf("Video") > 0) {
					The4thProtocolInfo = m_MediaObject.getThe4thProtoconInfo("Video", id);

					// BRAVIA clients requesting MPEG video get a fixed MPEG_PS_NTSC profile.
					if(httpReq.hasHeader("X-AV-Physical-Unit-Info")
							&& httpReq.getHeader("X-AV-Physical-Unit-Info").getValue().indexOf("BRAVIA") >= 0) {
						if(m_MediaObject.getMimeType("Video", id).indexOf("video/mpeg") >= 0)
						{
							The4thProtocolInfo = "DLNA.ORG_PN=MPEG_PS_NTSC;DLNA.ORG_OP=01;DLNA.ORG_CI=0";
						}
					}
				}
				else if(httpReq.getURI().indexOf("Music") > 0) {
					The4thProtocolInfo = m_MediaObject.getThe4thProtoconInfo("Audio", id);
				}
				else {
					httpReq.returnBadRequest();
					cur.close();
					return;
				}
				httpRes.setContentFeatures(The4thProtocolInfo);
			}
			if(httpReq.hasHeader("transferMode.dlna.org")) {
				// The requested transfer mode is echoed back before it is checked against the kind
				// of content.
				httpRes.setTransferMode(httpReq.getTransferMode());
				String transferMode = httpReq.getTransferMode();
				// Streaming mode is refused for images and thumbnails, interactive mode is refused
				// for audio and video, both with 406, and interactive mode with a realTimeInfo
				// header gets 400.
				if(transferMode.equalsIgnoreCase("streaming") && (isThumbnail || isImage)) {
					httpReq.returnNotAcceptableError();
					cur.close();
					return;
				}
				if(transferMode.equalsIgnoreCase("interactive") && !isThumbnail && !isImage) {					
					httpReq.returnNotAcceptableError();
					cur.close();
					return;
				}
				if(transferMode.equalsIgnoreCase("interactive") && httpReq.hasHeader("realTimeInfo.dlna.org")) {
					httpReq.returnBadRequest();
					cur.close();
					return;
				}
			}
			/****** [END] DLNA Headers for GET/POST Request and Response messages *******/

			// Get audio or image thumbnail
			if(isThumbnail && type.equals(ItemType.AUDIO)) {
				is = m_MediaObject.getAudioAlbumArt(id);
				// Audio thumbnails come from the album art stream; with no art the request gets
				// 404.
				if(is == null) {
					Logger.debug(TAG, "[streamingMediaContent] cannot get audio thumbnail, return 404 not found.");
					httpReq.returnFileNotFound();
					cur.close();
					return;
				}
				httpRes.setContentType("image/jpeg");
				int size = 0;
				try {
					// available() is used as the content length; an IOException leaves it at 0.
					size = is.available();
				} catch (IOException e) {}
				httpRes.setContentLength(size);
				httpRes.setContentInputStream(is);

				try {
					/*
					 * Create a thread to handle request, let the main server-processing thread (HTTPServer.run()) continues to wait for new request.
					 */
					Logger.debug(TAG, "[streamingMediaContent] Current request: " + httpReq.getURI()
							+ ", ip: " + httpReq.getRemoteAddress() + ":" + httpReq.getRemotePort());
					// A repeat request from an address that is already streaming the same URI
					// bypasses the pool and gets its own thread, so it cannot be refused while its
					// earlier task holds a worker.
					synchronized (streamingTaskList) {
						for(int i = 0; i < streamingTaskList.size(); ++i) {
							if(streamingTaskList.get(i).isSameClientRequest(httpReq)) {
								Logger.debug(TAG, "[streamingMediaContent] Incoming request is from existing client.");
								/*
								 * Reset persistent connection timeout across multiple HTTP requests to keep idle connection alive
								 */
								setConnectionKeepAlive(httpReq, true);
								HttpStreamingTask streamingTask = new HttpStreamingTask(httpReq, httpRes);
								streamingTaskList.add(streamingTask);
								new Thread(streamingTask).start();
								cur.close();
								return;
							}
						}
					}
					// Refuses with 500 while both workers look busy, instead of putting the
					// request in the one-slot queue. getActiveCount is approximate, so the
					// rejection catch below still covers a race.
					if(m_threadPool.getActiveCount() >= m_maxPoolSize) {
						Logger.debug(TAG, "[streamingMediaContent][Audio] Active count of thread pool is greater than max pool size! Return Internal Server Error.");
						httpReq.returnInternalServerError("Active count of thread pool is greater than max pool size!");
						closeStream(is);
						cur.close();
						return;
					}

					/*
					 * Further confirm whether the socket is still opened, avoid 
					 * (1) scheduling new streaming task when the socket is already closed, and 
					 * (2) adding task to streamingTaskList but getting RejectedExecutionException (in waiting task queue).
					 */
					if(!httpReq.getSocket().isOpened()) {
						closeStream(is);
						cur.close();
						return;
					}
					// Keep-alive stays on while the task streams; the task turns it off after
					// posting if the socket is still open.
					setConnectionKeepAlive(httpReq, true);
					HttpStreamingTask streamingTask = new HttpStreamingTask(httpReq, httpRes);
					// Listed before execute so a repeat request arriving during the transfer finds
					// it; on rejection the entry is removed again and the exception is rethrown to
					// the outer handler.
					synchronized (streamingTaskList) {
						streamingTaskList.add(streamingTask);
					}
					try {
						m_threadPool.execute(streamingTask);
					} catch(RejectedExecutionException e) {
						synchronized (streamingTaskList) {
							streamingTaskList.remove(streamingTask);
						}
						throw e;
					}
				} 
				catch(RejectedExecutionException e) {
					// The request gets 500 and the stream is closed; the cursor is closed after
					// this block.
					Logger.debug(TAG, "[streamingMediaContent] Thread pool and waiting queue are full. (" + httpReq.getURI() + ")");
					httpReq.returnInternalServerError("Thread pool and waiting queue are full.");
					closeStream(is);
				}
			}
			else if(isThumbnail) {
				// Image and video thumbnails need a name longer than four characters ending in
				// ".jpg"; otherwise fileByte stays empty and the request gets 404.
				if(isMatchedThumbExtension(filename))
					fileByte = m_MediaObject.loadThumbnail(type, id, 1);
				if(fileByte.length == 0) {
					Logger.debug(TAG, "[streamingMediaContent] cannot get image thumbnail (size = 0), return 404 not found.");
					httpReq.returnFileNotFound();
					cur.close();
					return;
				}
				httpRes.setContentType("image/jpeg");
				httpRes.setContent(fileByte);
				httpRes.setContentLength(fileByte.length);

				// Thumbnails are small byte arrays and are posted directly on the calling thread,
				// not through the pool.
				if(!httpReq.post(httpRes)) {
					Logger.debug(TAG, "[streamingMediaContent] Send thumbnail error!");
				}
			}
			else {
				// Set content type
				String mimetype = m_MediaObject.getValue(cur, 0, map.get("mime_type"));
				// The Content-Type comes from the media store's MIME type for the row.
				httpRes.setContentType(mimetype);
				boolean bNeedReindex = false;
				String mp4FilePath = "";
				long mp4Size = 0;
				// MP4 files are probed under mReindexLock. Init reports whether a reindex is
				// needed, GetFileSize gives the size to send, and the probe is released before
				// streaming starts.
				if(mimetype.equalsIgnoreCase("video/mp4") || mimetype.equalsIgnoreCase("audio/mp4")) // if it is mp4 file, use the MP4ReindexAPI
				{
					synchronized(mReindexLock) {
						{
							mp4FilePath = m_MediaObject.getValue(cur, 0, map.get("data"));
							Logger.debug(TAG, "[streamingMediaContent] filePath = " + mp4FilePath);
							MP4ReindexAPI mMp4Reindex = new MP4ReindexAPI();
							
							Logger.debug(TAG, "[streamingMediaContent] MP4 ReindexAPI mMp4Reindex = " + mMp4Reindex);
							bNeedReindex = mMp4Reindex.Init(mp4FilePath);
							Logger.debug(TAG, "[streamingMediaContent] bNeedReindex = " + bNeedReindex);
							mp4Size = mMp4Reindex.GetFileSize();
							Logger.debug(TAG, "[streamingMediaContent] mp4Size = " + mp4Size);
							
							boolean bRet = mMp4Reindex.Release();
							Logger.debug(TAG, "[streamingMediaContent] Release MP4Reindex(" + mMp4Reindex + ") = " + bRet);
						}
					}
				}
				// The stream is opened only if the stored file path ends in the extension from the
				// requested name, so asking for 42.mp4 when the file ends in .3gp gives 404.
				if(!bNeedReindex) {
		            // Set InputStream
					if(isMatchedFileExtension(filename, cur))
						is = m_MediaObject.getMediaStream(type, cur, id);
					if(is == null) {
						Logger.debug(TAG, "[streamingMediaContent] cannot get this item, return 404 not found.");
						httpReq.returnFileNotFound();
						cur.close();
						return;
					}

					// Set content length
					httpRes.setContentLength(Long.parseLong(m_MediaObject.getValue(cur, 0, map.get("res@size"))));
					// When no reindex is needed, the length comes from the res@size column and the
					// body from the media stream.
					httpRes.setContentInputStream(is);
				}
				else {
					// When a reindex is needed, the response carries the file path and the probed
					// size instead of an input stream.
					httpRes.setContentLength(mp4Size);
					Logger.debug(TAG, "[streamingMediaContent] setContentLength after reindex = " + mp4Size);
					httpRes.setReindexFilePath(mp4FilePath);
				}
				try {
					/*
					 * Create a thread to handle request, let the main server-processing thread (HTTPServer.run()) continues to wait for new request.
					 */
					Logger.debug(TAG, "[streamingMediaContent] Current request: " + httpReq.getURI()
							+ ", ip: " + httpReq.getRemoteAddress() + ":" + httpReq.getRemotePort());
					synchronized (streamingTaskList) {
						for(int i = 0; i < streamingTaskList.size(); ++i) {
							// Same repeat-client bypass as the audio thumbnail path: a dedicated
							// thread, with the task still listed.
							if(streamingTaskList.get(i).isSameClientRequest(httpReq)) {
								Logger.debug(TAG, "[streamingMediaContent] Incoming request is from existing client.");
								/*
								 * Reset persistent connection timeout across multiple HTTP requests to keep idle connection alive
								 */
								setConnectionKeepAlive(httpReq, true);
								HttpStreamingTask streamingTask = new HttpStreamingTask(httpReq, httpRes);
								streamingTaskList.add(streamingTask);
								new Thread(streamingTask).start();
								cur.close();
								return;
							}
						}
					}			
					// Same busy-pool refusal as for thumbnails; is may be null on the reindex
					// path, which closeStream allows.
					if(m_threadPool.getActiveCount() >= m_maxPoolSize) {
						Logger.debug(TAG, "[streamingMediaContent] Active count of thread pool is greater than max pool size! Return Internal Server Error.");
						httpReq.returnInternalServerError("Active count of thread pool is greater than max pool size!");
						closeStream(is);
						cur.close();
						return;
					}

					/*
					 * Further confirm whether the socket is still opened, avoid 
					 * (1) scheduling new streaming task when the socket is already closed, and 
					 * (2) adding task to streamingTaskList but getting RejectedExecutionException (in waiting task queue).
					 */
					if(!httpReq.getSocket().isOpened()) {
						closeStream(is);
						cur.close();
						return;
					}
					// Keep-alive is set just before the task is queued, so it is on for the whole
					// transfer.
					setConnectionKeepAlive(httpReq, true);
					HttpStreamingTask streamingTask = new HttpStreamingTask(httpReq, httpRes);
					synchronized (streamingTaskList) {
						streamingTaskList.add(streamingTask);
					}
					try {
						m_threadPool.execute(streamingTask);
					} catch(RejectedExecutionException e) {
						synchronized (streamingTaskList) {
							streamingTaskList.remove(streamingTask);
						}
						throw e;
					}
				}
				catch(RejectedExecutionException e) {
					Logger.debug(TAG, "[streamingMediaContent] Thread pool and waiting queue are full. (" + httpReq.getURI() + ")");
					httpReq.returnInternalServerError("Thread pool and waiting queue are full.");
					closeStream(is);
				}
			}
			// The task never reads the cursor, so it is closed here once the task is submitted or
			// the request has been refused.
			cur.close();
		} else {
			// Reached when the type is unknown, or when its sharing is off and the local play-to
			// tag is absent.
			Logger.debug(TAG, "[streamingMediaContent] !isLocalPlayTo && !isShareableType(type), return 404 not found.");
			httpReq.returnFileNotFound();
		}
	}

	private String getItemTypeByFolderName(String folder) {
		return (folder.equals(FOLDERNAME_IMAGE) ? ItemType.IMAGE : 
				folder.equals(FOLDERNAME_AUDIO) ? ItemType.AUDIO :
				folder.equals(FOLDERNAME_VIDEO) ? ItemType.VIDEO : "");
	}

	private boolean isShareableType(String type) {
		// An unknown type is never shareable.
		return (type.equals(ItemType.IMAGE) ? m_engine.m_bShareImage : 
				type.equals(ItemType.AUDIO) ? m_engine.m_bShareAudio :
				type.equals(ItemType.VIDEO) ? m_engine.m_bShareVideo : false);
	}

	private HashMap<String, String> getPropertyMap(String type) {
		// Returns null for an unknown type.
		return (type.equals(ItemType.IMAGE) ? imagePropertyMap : 
				type.equals(ItemType.AUDIO) ? audioPropertyMap : 
					type.equals(ItemType.VIDEO) ? videoPropertyMap : null);	
	}

	private void closeStream(InputStream in) {
		// Errors from close are ignored, and a null stream is skipped.
		if(in != null) {
			try {
				in.close();
			} catch (IOException e) {}
		}
	}

	private boolean isMatchedThumbExtension(String uri) {
		// Case-sensitive, and the name must be longer than ".jpg" itself, so "x.jpg" passes and
		// ".jpg" does not.
		return (uri.length() > 4 && uri.endsWith(".jpg"));
	}

	private boolean isMatchedFileExtension(String uri, Cursor cur) {
		boolean bMatched = false;
		// An empty extension never matches. Only the ending of the stored path is compared, so the
		// id part of the requested name plays no role here.
		String ext = MiscUtils.getExtension(uri);
		if(ext.equals("")) {
			return bMatched;
		}
		String data = m_MediaObject.getValue(cur, 0, basePropertyMap.get("data"));
		bMatched = (data != null && data.endsWith(ext));

		return bMatched;
	}

	/**
	 * One queued or running response. Address, port and URI are captured at construction, so
	 * matching and logging do not depend on the request object later.
	 */
	class HttpStreamingTask implements Runnable {
		private HTTPRequest httpRequest;
		private HTTPResponse httpResponse;
		private String uri = "";
		private String clientAddr = "";
		private int clientPort = 0;

		public HttpStreamingTask(HTTPRequest httpReq, HTTPResponse httpRes) {
			httpRequest = httpReq;
			httpResponse = httpRes;
			clientAddr = httpReq.getRemoteAddress();
			clientPort = httpReq.getRemotePort();
			uri = httpReq.getURI();
		}

		public void run() {
			Logger.debug(TAG, "[HttpStreamingTask][processRequest] start. ("
					+ clientAddr + ":" + clientPort + ", " + uri + ")");

			HTTPSocket httpSock = httpRequest.getSocket();
			// A socket that closed while the task waited in the queue gets no response; the task
			// only removes itself.
			if(!httpSock.isOpened()) {
				Logger.debug(TAG, "[HttpStreamingTask] Socket has closed! ("
						+ clientAddr + ":" + clientPort + ", " + uri + ")");

				synchronized (streamingTaskList) {
					streamingTaskList.remove(this);
				}
				return;
			}

			// The whole transfer happens inside post, which holds this worker until it finishes or
			// fails.
			if(!httpRequest.post(httpResponse)) {
				Logger.debug(TAG, "[HttpStreamingTask] Send response error! ("
						+ clientAddr + ":" + clientPort + ", " + uri + ")");
			}

			// Removed whether or not sending succeeded, so a later request from this client takes
			// the normal pool path.
			synchronized (streamingTaskList) {
				streamingTaskList.remove(this);
			}

			if(httpSock.isOpened()) {
				setConnectionKeepAlive(httpRequest, false);
			}
		}

		public boolean isSameClientRequest(HTTPRequest httpReq) {
			// The port is not compared, so a new connection from the same host for the same URI
			// counts as the same client.
			return (httpReq.getRemoteAddress().equals(clientAddr) && httpReq.getURI().equals(uri));
		}
	}
}
