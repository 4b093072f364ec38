/*
 * Implements the UPnP ConnectionManager service on top of the shared Service base, with static
 * state variables holding every value its actions return. The constructor sets up eventing and
 * registers the sink, source and current-ID variables for monitoring. Each action builds an
 * ActionResult from the variables' current arguments, and GetCurrentConnectionInfo first checks
 * that its single argument names the one current connection. Because the variables are static, a
 * value set through updateProtocolInfo is what every instance reports.
 */
package com.torletro.dms.kernel;

import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.huf.IHufJS;

import java.util.Timer;

public class ConnectionManager extends Service
{  
	  public final static String	serviceType						= "urn:schemas-upnp-org:service:ConnectionManager:1";
	  
	  /**
	   * These paths carry no leading slash; DMSEngine strips its root URI "/" from a request URI
	   * and compares the rest with controlURL and eventSubURL to pick this service.
	   */
	  public final static String	SCPDURL									= "MediaServer_ConnectionManager/scpd.xml";
	  public final static String    controlURL								= "MediaServer_ConnectionManager/control";
	  public final static String	eventSubURL								= "MediaServer_ConnectionManager/event";
	  
	  /**
	   * Starts empty, so GetProtocolInfo reports no sink entries unless the value is changed.
	   */
	  private final static StateVariable SinkProtocolInfo =
		  new StateVariable("SinkProtocolInfo", "Sink", "");		  
	  
	  private final static StateVariable SourceProtocolInfo =
		  new StateVariable("SourceProtocolInfo", "Source", CMSConst.SourceProtocolInfo);		  
	  
	  /**
	   * Starts as "0", and GetCurrentConnectionInfo accepts only a ConnectionID equal to this
	   * value.
	   */
	  private final static StateVariable CurrentConnectionIDs =
		  new StateVariable("CurrentConnectionIDs", "ConnectionIDs", "0");		  
	  
	  private final static StateVariable A_ARG_TYPE_RcsID =
		  new StateVariable("CurrentConnectionIDs", "RcsID", "-1");
	  
	  private final static StateVariable A_ARG_TYPE_AVTransportID =
		  new StateVariable("A_ARG_TYPE_AVTransportID", "AVTransportID", "-1");
	  
	  /**
	   * Empty until updateProtocolInfo sets it; GetCurrentConnectionInfo returns whatever it holds
	   * at call time.
	   */
	  private final static StateVariable A_ARG_TYPE_ProtocolInfo =
		  new StateVariable("A_ARG_TYPE_ProtocolInfo", "ProtocolInfo", "");		  
	
	  private final static StateVariable A_ARG_TYPE_ConnectionManager =
	  	  new StateVariable("A_ARG_TYPE_ConnectionManager", "PeerConnectionManager", "");

	  private final static StateVariable A_ARG_TYPE_ConnectionID =
		  new StateVariable("A_ARG_TYPE_ConnectionID", "PeerConnectionID", "-1");		  
	  
	  private final static StateVariable A_ARG_TYPE_Direction =
	      new StateVariable("A_ARG_TYPE_Direction", "Direction", "Output");		   
	  
	  private final static StateVariable A_ARG_TYPE_ConnectionStatus =
	      new StateVariable("A_ARG_TYPE_ConnectionStatus", "Status", "Unknown");		   	  
	  
	  /**
	   * The base constructor runs first, and the fields it provides are then overwritten with this
	   * service's eventing settings.
	   */
	  public ConnectionManager(IHufJS hufJs, DMSEngine lib){
		  super(hufJs, lib);
		  
		  m_maxEventRate = 200;
		  EVENTNS = "urn:schemas-upnp-org:event-1-0".concat("/CMS/");
		  m_timer = new Timer("RCS Eventing Timer");
		  bApplyModeratedEventing = false;
		  
		  // Only these three variables are monitored; the A_ARG_TYPE variables serve purely as
		  // action arguments.
		  m_monitorStateVarList.add(SinkProtocolInfo);
		  m_monitorStateVarList.add(SourceProtocolInfo);
		  m_monitorStateVarList.add(CurrentConnectionIDs);
	  }
	  
	  /**
	   * The request arguments are not read; the reply always lists the source entry before the
	   * sink entry.
	   */
	  public ActionResult GetProtocolInfo(ArgumentList argList)
	  {
		  ActionResult result = new ActionResult();
		  result.responseArgs.addArgument(SourceProtocolInfo.getArgument());
		  result.responseArgs.addArgument(SinkProtocolInfo.getArgument());
		  
		  return result;
	  }
	  
	  public ActionResult GetCurrentConnectionIDs(ArgumentList argList)
	  {
		  ActionResult result = new ActionResult ();
		  result.responseArgs.addArgument(CurrentConnectionIDs.getArgument());

		  return result;
	  }  
	  
	  public ActionResult GetCurrentConnectionInfo(ArgumentList argList)
	  {
		  ActionResult result = new ActionResult ();
		  
		  // Any argument count other than one yields status 402, and no description is set on this
		  // path.
		  if (argList.size() != 1) {
			  // Invalid arguments
			  result.statusCode = 402;
		  }
		  else {
			  String queryID = argList.getArgument("ConnectionID").getValue();
			  
			  // With the current ID "0", a query for "0" gets the seven connection arguments,
			  // while a query for "1" gets status 706 with its message from code2String.
			  if (queryID.equals(CurrentConnectionIDs.getValue()) == false) {
				  // CMS only supports one RCS.  
				  result.statusCode = CMSConst.ErrorCode.INVALID_CONNECTION_REFERENCE;
				  result.description = CMSConst.ErrorCode.code2String(result.statusCode);
			  }			  
			  else {
				  // The seven reply arguments are added in this fixed order.
				  result.responseArgs.addArgument(A_ARG_TYPE_RcsID.getArgument());
				  result.responseArgs.addArgument(A_ARG_TYPE_AVTransportID.getArgument());
				  result.responseArgs.addArgument(A_ARG_TYPE_ProtocolInfo.getArgument());
				  result.responseArgs.addArgument(A_ARG_TYPE_ConnectionManager.getArgument());
				  result.responseArgs.addArgument(A_ARG_TYPE_ConnectionID.getArgument());
				  result.responseArgs.addArgument(A_ARG_TYPE_Direction.getArgument());
				  result.responseArgs.addArgument(A_ARG_TYPE_ConnectionStatus.getArgument());			  
			  }
		  }
	  
		  return result;
	  }
	  
	  /**
	   * A_ARG_TYPE_ProtocolInfo is static, so the new value is shared by all instances and appears
	   * in the next GetCurrentConnectionInfo reply.
	   */
	  public void updateProtocolInfo(String str){
		  A_ARG_TYPE_ProtocolInfo.setValue(str);
	  }
}
