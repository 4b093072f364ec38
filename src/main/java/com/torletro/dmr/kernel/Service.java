package com.torletro.dmr.kernel;

import com.torletro.dmr.json.JSONException;
import com.torletro.dmr.json.JSONObject;
import com.torletro.dmr.spark.http.HTTPResponse;
import com.torletro.dmr.spark.upnp.Argument;
import com.torletro.dmr.spark.upnp.ArgumentList;
import com.torletro.dmr.spark.upnp.StateVariable;
import com.torletro.dmr.spark.upnp.StateVariableList;
import com.torletro.dmr.spark.upnp.control.ActionRequest;
import com.torletro.dmr.spark.upnp.control.ActionResponse;
import com.torletro.dmr.spark.upnp.control.ControlRequest;
import com.torletro.dmr.spark.upnp.control.ControlResponse;
import com.torletro.dmr.spark.upnp.event.NotifyRequest;
import com.torletro.dmr.spark.upnp.event.Subscriber;
import com.torletro.dmr.spark.upnp.event.SubscriberList;
import com.torletro.dmr.spark.utilities.Logger;
import com.torletro.dmr.spark.utilities.StringUtil;
import com.torletro.dmr.spark.xml.Node;
import com.torletro.huf.IHufJS;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for UPnP services. Actions are dispatched by reflection to a public method named exactly as
 * the action that takes an ArgumentList and returns an ActionResult.
 */
public class Service
{
   private final static String TAG = "Service";

   // Global definition
   private static final String EVENT              = "Event";
   private static final String INSTANCEID         = "InstanceID";
   private static final String LASTCHANGE         = "LastChange";
   
   // Global objects (Critical objects)
   protected static IHufJS m_HufJS = null;
   /**
    * These are static. Each Service constructed overwrites them for all services.
    */
   protected static DMREngine m_engine = null;
   
   // Service objects
   protected StateVariableList m_monitorStateVarList = new StateVariableList();  // Track all state variables that need to do "eventing" when changed
   protected StateVariableList m_eventNotifyList = new StateVariableList();   // A list to track latest event state variables require "property change" event
   protected SubscriberList m_subscriberList = new SubscriberList(); // Current subscribers of the service
   
   // Moderated Eventing
   protected String EVENTNS;
   protected Timer m_timer;
   /**
    * 0 means no throttling: every change is sent as soon as the timer runs it.
    */
   protected long m_maxEventRate = 0;          // Default: 0 ms - Normal equate eventing
   protected long m_lastNotifyTime = 0;
   private   NotifyTask m_NotifyTask = null;
   protected boolean bApplyModeratedEventing = false;
   
   // Client info passed along with callbacks when requested
   protected String m_clientInfo = "";
   
   public Service(IHufJS HufJS, DMREngine engine)
   {
      m_HufJS = HufJS;
      m_engine = engine;
   }
   
   public void stop()
   {
      // Tasks still pending are dropped, so queued changes are not sent.
      m_timer.cancel();
      m_timer.purge();
      m_timer = null;
   }
   
   public void executeAction(ActionRequest ctlReq) 
   {
      String actionName = ctlReq.getActionName();
      String serviceType = ctlReq.getServiceType();
      ArgumentList requestArgList = ctlReq.getArgumentList();

      // Invoke the action function defined by sub-class
      Method funcObj = null;
      try
      {
         // getMethod finds only public methods, and the parameter type must equal the runtime
         // class of the argument list.
         funcObj = this.getClass().getMethod(actionName, new Class[]{requestArgList.getClass()});
      }
      catch (SecurityException e)
      {
         // Set a fault response
         Logger.debug(TAG, "[executeAction] Security exception: " + actionName);
         invalidActionControlRecieved(ctlReq);
      }
      catch (NoSuchMethodException e)
      {
         // Set a fault response
         Logger.debug(TAG, "[executeAction] No action: " + actionName);
         invalidActionControlRecieved(ctlReq);
      }

      ActionResult retObj = null;
      if (funcObj != null)
      {
         try
         {
            // If the action throws, retObj stays null and a 501 fault is sent below.
            retObj = (ActionResult) funcObj.invoke(this, requestArgList);
         }
         catch(IllegalArgumentException e)
         {
            // Set a fault response
            Logger.debug(TAG, "[executeAction] IllegalArgumentException: " + actionName);
         }
         catch(IllegalAccessException e)
         {
            // Set a fault response
            Logger.debug(TAG, "[executeAction] IllegalAccessException: " + actionName);
         }
         catch(InvocationTargetException e)
         {
            // Set a fault response
            Logger.debug(TAG, "[executeAction] InvocationTargetException: " + actionName);
         }
      }

      // Send result
      if (retObj != null)
      {
         // Any status other than 200 goes out as a fault with the action's own code and
         // description.
         if (retObj.statusCode != 200)
         {
            // Return the error message
            sendFaultActionControlResponse(ctlReq, retObj.statusCode, retObj.description);
         }
         else
         {
            // Successful response
            ActionResponse actionRes = new ActionResponse();
            actionRes.setResponse(actionName, serviceType, retObj.responseArgs);
            ctlReq.post(actionRes);
         }
      }
      else if (funcObj != null)
      {
         // Description is not required here
         sendFaultActionControlResponse(ctlReq, 501, "");
      }
   }
   
   protected void sendFaultActionControlResponse(ControlRequest ctlReq, int errorCode, String errorDescription)
   {
      ControlResponse actRes = new ActionResponse();
      // An empty description sends a fault carrying only the code.
      if (errorDescription.length() > 0)
         actRes.setFaultResponse(errorCode, errorDescription);
      else
         actRes.setFaultResponse(errorCode);
      ctlReq.post(actRes);
   }
   
   protected void invalidActionControlRecieved(ControlRequest ctlReq)
   {
      ControlResponse actRes = new ActionResponse();
      actRes.setFaultResponse(401);
      ctlReq.post(actRes);
   }
   
   protected void invalidArgumentsControlRecieved(ControlRequest ctlReq)
   {
      ControlResponse actRes = new ActionResponse();
      actRes.setFaultResponse(402);
      ctlReq.post(actRes);
   }
   
   protected void controlActionFailed(ControlRequest ctlReq)
   {
      ControlResponse actRes = new ActionResponse();
      actRes.setFaultResponse(501);
      ctlReq.post(actRes);
   }
   
   protected void optionalActionNotImplemented(ControlRequest ctlReq)
   {
      ControlResponse actRes = new ActionResponse();
      actRes.setFaultResponse(602);
      ctlReq.post(actRes);
   }
   
   protected boolean actionCallback(String actionName, ArgumentList argList)
   {
      return actionCallback(actionName, argList, false);
   }
   
   /**
    * Optionally add an argument named "ClientInfo" into "argList", then encode the arguments into a JSON string for callback function in the JSUI side
    * @param actionName
    * @param argList
    * @param isNeedClientInfo
    */
   protected boolean actionCallback(String actionName, ArgumentList argList, boolean isNeedClientInfo)
   {
      boolean success = false;

      // ClientInfo is appended to the caller's own list, so it also appears in that list
      // afterwards.
      if (isNeedClientInfo)
         argList.addArgument("ClientInfo", m_clientInfo);

      // Encode into JSON string. An example: {"InstanceID":"0", "CurrentTransportURI":""}
      JSONObject jsonObj = new JSONObject();
      for (int i = 0; i < argList.size(); i++)
      {
         Argument arg = argList.getArgument(i);
         try
         {
            jsonObj.put(arg.getName(), arg.getValue());
         }
         catch (JSONException e)
         {
            Logger.debug(TAG, "[actionCallback] " + actionName + " JSONException: " + e);
            // One unencodable argument aborts the whole callback with false, and nothing is sent
            // to the UI.
            return success;   // Exception
         }
      }

      // Send request - If successful, return value "success"
      String params[] = new String[2];
      params[0] = actionName;
      params[1] = jsonObj.toString();
      m_HufJS.AddJSFunction("hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI", params);
      // True only means the call was queued to the JS side, not that the UI acted on it.
      success = true;

      return success;
   }

   protected void updateStateVariable(StateVariable stateVar, String value)
   {
      if (!stateVar.getValue().equals(value))
      {
         stateVar.setValue(value);
         addToNotifyList(stateVar);
      }
   }
   
   protected void updateStateVariable(StateVariable stateVar, int value)
   {
      if (stateVar.getIntegerValue() != value)
      {
         stateVar.setValue(value);
         addToNotifyList(stateVar);
      }
   }
   
   protected void updateStateVariable(StateVariable stateVar, boolean value)
   {
      if (stateVar.getBooleanValue() != value)
      {
         stateVar.setValue(value);
         addToNotifyList(stateVar);
      }
   }
   
   public void addSubscriber(Subscriber sub)
   {
      m_subscriberList.add(sub);
   }
   
   public Subscriber getSubscriber(String name)
   {
      int subListCnt = m_subscriberList.size();
      for (int n = 0; n < subListCnt; n++)
      {
         Subscriber subscriber = m_subscriberList.getSubscriber(n);
         if (subscriber != null)
         {
            String sid = subscriber.getSID();
            if (sid != null && sid.equals(name))
            {
               return subscriber;
            }
         }
      }

      Logger.debug(TAG, "[getSubscriber] Cannot get subscriber: " + name);
      return null;
   }
   
   public void removeSubscriber(Subscriber sub)
   {
      m_subscriberList.remove(sub);
   }
   
   /**
    * Duplicates are detected by variable name and the first entry is kept. Its value is read only
    * when the notify is built, so the latest value is sent.
    */
   protected void addToNotifyList(StateVariable stateVar)
   {
      // If the state variable by the same variable name is already in the list
      // Do nothing
      synchronized (m_eventNotifyList)
      {
         for (int i = 0; i < m_eventNotifyList.size(); i++)
         {
            StateVariable var = m_eventNotifyList.get(i);
            if (var.getVariableName().equals(stateVar.getVariableName()))
            {
               return;
            }
         }

         m_eventNotifyList.add(stateVar);
      }
   }
   
   /**
    * Send all monitored state variables to the given subscriber
    */
   public void notifyAllStateVariables(Subscriber sub)
   {
      // Moderated services send one LastChange holding every monitored variable. Others send each
      // variable in one property set.
      if (bApplyModeratedEventing)   // Use "LastChange" to notify all state variables
      {
         String valueLastChange = createLastChangeValue(m_monitorStateVarList, EVENTNS); 
         notify(sub, LASTCHANGE, valueLastChange);
      }
      else
      {
         notify(sub, m_monitorStateVarList);
      }
   }
   
   /**
    * Schedules at most one pending notify. With m_maxEventRate 200 and the last notify 50 ms ago,
    * the delay is 150 ms. After 200 ms or more it is 0. Changes made while a task is pending join
    * the queued list.
    */
   public void notifyPropertyChange()
   {
      // If no subscriber now, remove all queued events
      if (m_subscriberList.size() == 0)
      {
         Logger.debug(TAG, "[notifyPropertyChange] No subscribers.");
         // Without subscribers, queued changes are discarded. A later subscriber gets full state
         // from notifyAllStateVariables instead.
         m_eventNotifyList.removeAllElements();
         return;
      }

      if (m_NotifyTask == null)
      {
         // Calculate time gap
         long timeGap = System.currentTimeMillis() - m_lastNotifyTime;
         
         // Check eventing range
         long delayTime = 0;
         if (timeGap < m_maxEventRate)
            delayTime = m_maxEventRate - timeGap;
         
         // Purge the non-executed tasks from the queue
         m_timer.purge();
         
         // Add a scheduled notify task into the queue
         m_NotifyTask = new NotifyTask();
         m_timer.schedule(m_NotifyTask, delayTime);
      }
   }
   
   protected void sendNotifyNow()
   {
      // If no subscriber now, remove all queued events
      if (m_subscriberList.size() == 0)
      {
         Logger.debug(TAG, "[sendNotifyNow] No subscribers.");
         m_eventNotifyList.removeAllElements();
         return;
      }
      
      // Property change is removed, do not need to post notification.
      if (m_eventNotifyList.size() == 0)
      {
         Logger.debug(TAG, "[sendNotifyNow] No property change.");
         return;
      }

      // Copy a clone
      StateVariableList varList;
      synchronized (m_eventNotifyList)
      {
         varList = (StateVariableList) m_eventNotifyList.clone();
      
         // Remove all elements
         m_eventNotifyList.removeAllElements();
      }
      
      // Update last notify time
      if (bApplyModeratedEventing)
      {
         String valueLastChange = createLastChangeValue(varList, EVENTNS);
         // The time is taken before sending, so the next delay counts from the start of this
         // batch.
         m_lastNotifyTime = System.currentTimeMillis();
         
         for (int i = m_subscriberList.size() - 1; i >= 0; i--)
         {
            notify(m_subscriberList.getSubscriber(i), LASTCHANGE, valueLastChange);
         }
      }
      else
      {
         m_lastNotifyTime = System.currentTimeMillis();
         
         for (int i = m_subscriberList.size() - 1; i >= 0; i--)
         {
            notify(m_subscriberList.getSubscriber(i), varList);
         }
      }
   }
   
   private boolean notify(Subscriber sub, String varName, String varValue)
   {
      boolean success = false;

      // Check if the subscriber is expired
      if (sub.isExpired())
      {
         // Remove this subscriber and do nothing
         removeSubscriber(sub);
      }
      else
      {
         // Get delivery info
         String host = sub.getDeliveryHost();
         int port = sub.getDeliveryPort();

         // Send request
         NotifyRequest notifyReq = new NotifyRequest();
         notifyReq.setRequest(sub, varName, varValue);
         HTTPResponse res = notifyReq.post(host, port);

         if (!res.isSuccessful())
         {
            Logger.debug(TAG, "[notify] Send event notify result FAILED");
         }
         else
         {
            // Increase notify count
            sub.incrementNotifyCount();
            success = true;
         }
      }

      return success;
   }
   
   private boolean notify(Subscriber sub, StateVariableList varList)
   {
      boolean success = false;

      // Check if the subscriber is expired
      if (sub.isExpired())
      {
         // Remove this subscriber and do nothing
         removeSubscriber(sub);
      }
      else
      {
         // Get delivery info
         String host = sub.getDeliveryHost();
         int port = sub.getDeliveryPort();

         // Send request
         NotifyRequest notifyReq = new NotifyRequest();
         notifyReq.setRequest(sub, varList);
         HTTPResponse res = notifyReq.post(host, port);

         if (!res.isSuccessful())
         {
            Logger.debug(TAG, "[notify] Send event notify result FAILED");
         }
         else
         {
            // Increase notify count
            sub.incrementNotifyCount();
            success = true;
         }
      }

      return success;
   }
   
   private String createLastChangeValue(StateVariableList varList, String strEventNS)
   {
      // Construct LastChange value for moderated eventing
      Node eventNode = new Node(EVENT);
      eventNode.setAttribute("xmlns", strEventNS);
      // The first node inside LastChange is always InstanceID
      Node instanceNode = new Node(INSTANCEID);
      // The instance is always "0", matching the only ID RenderingControl accepts.
      instanceNode.setAttribute("val", "0");
      eventNode.addNode(instanceNode);
      for (int i = 0; i < varList.size(); i++)
      {
         StateVariable stateVar = varList.get(i);
         StringBuilder sbValue = new StringBuilder(stateVar.getValue());
         // Each value is escaped for its val attribute. The whole Event XML is then escaped again
         // so it can travel as the text of LastChange.
         sbValue = StringUtil.xmlFormalize(sbValue);
         Node varNameNode = new Node(stateVar.getVariableName());
         varNameNode.setAttribute("val", sbValue.toString());
         for (int n = 0; n < stateVar.getAttributeSize(); n++)
         {
            varNameNode.addAttribute(stateVar.getAttribute(n));
         }
         instanceNode.addNode(varNameNode);
      }
      StringBuilder sbNode = new StringBuilder(eventNode.toString());
      return StringUtil.xmlFormalize(sbNode).toString();
   }

   // NotifyTask
   public class NotifyTask extends TimerTask 
   {
      @Override
      public void run() 
      {
         // Clearing the task after sending lets the next change schedule a new one. A change
         // queued after the clone but before this line waits for the next notifyPropertyChange.
         sendNotifyNow();
         m_NotifyTask = null;
      }
   }
}
