/*
 * Base class for UPnP services that carries out control actions and sends state-change events.
 * executeAction finds a public method on the runtime class with the same name as the action and
 * replies with its result or a UPnP fault; actionCallback forwards an action's arguments to the JS
 * layer as JSON. updateStateVariable queues changed variables in m_eventNotifyList,
 * notifyPropertyChange schedules a NotifyTask on m_timer no sooner than m_maxEventRate after the
 * last send, and sendNotifyNow on the timer thread drains that list to every subscriber. The list
 * is shared by the caller thread and the timer thread, so both sides lock on it. m_timer must be
 * assigned before notifyPropertyChange or stop is called.
 */
package com.torletro.dms.kernel;

import com.torletro.dms.json.JSONException;
import com.torletro.dms.json.JSONObject;
import com.torletro.dms.spark.http.HTTPResponse;
import com.torletro.dms.spark.upnp.Argument;
import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.StateVariableList;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.control.ActionResponse;
import com.torletro.dms.spark.upnp.control.ControlRequest;
import com.torletro.dms.spark.upnp.control.ControlResponse;
import com.torletro.dms.spark.upnp.event.NotifyRequest;
import com.torletro.dms.spark.upnp.event.Subscriber;
import com.torletro.dms.spark.upnp.event.SubscriberList;
import com.torletro.dms.spark.utilities.Logger;
import com.torletro.dms.spark.utilities.StringUtil;
import com.torletro.dms.spark.xml.Node;
import com.torletro.huf.IHufJS;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class Service
{
    private static final String TAG      = "Service";

    private static final String EVENT      = "Event";
    private static final String LASTCHANGE = "LastChange";
    private static final String INSTANCEID = "InstanceID";

    /**
     * Static, so every Service instance shares whichever host and engine the most recently
     * constructed instance passed in.
     */
    protected static IHufJS     m_HufJS    = null;
    protected static DMSEngine  m_engine   = null;

    /**
     * Used as the xmlns of the LastChange Event element whenever bApplyModeratedEventing is true;
     * nothing here assigns it.
     */
    protected String            EVENTNS;

    /**
     * Not created here; notifyPropertyChange schedules on it and stop cancels it and sets it to
     * null.
     */
    protected Timer m_timer;

    /** list of StateVariable for monitoring */
    protected StateVariableList m_monitorStateVarList = new StateVariableList ();

    /** list of StateVariable for notify event */
    protected StateVariableList m_eventNotifyList = new StateVariableList ();

    /** subscriber list */
    protected SubscriberList    m_subscriberList  = new SubscriberList ();

    /**
     * Minimum gap in milliseconds between two event sends; 0 means each scheduled send runs at
     * once.
     */
    protected long      m_maxEventRate    = 0;
    /**
     * Set just before each send in sendNotifyNow and read by notifyPropertyChange to compute the
     * delay.
     */
    protected long      m_lastNotifyTime  = 0;

    /**
     * Non-null while a send is scheduled, so at most one NotifyTask is pending at a time;
     * NotifyTask.run clears it.
     */
    private NotifyTask m_NotifyTask = null;

    /**
     * When true, changes go out as one escaped LastChange value instead of as individual
     * variables.
     */
    protected boolean bApplyModeratedEventing = false;

    /**
     * Appended as a "ClientInfo" argument by actionCallback when the caller asks for it.
     */
    protected String  m_clientInfo  = "";

    public Service (IHufJS hufJS, DMSEngine engine)
    {
        m_HufJS  = hufJS;
        m_engine = engine;
    }

    /**
     * Cancels pending sends and drops them from the queue; a later notifyPropertyChange needs a
     * new m_timer.
     */
    public void stop ()
    {
        m_timer.cancel ();
        m_timer.purge ();
        m_timer = null;
    }
    
    /**
     * UPnP device recieved control.
     */
    public void executeAction (ActionRequest ctlReq)
    {
        ArgumentList requestArgList = null;
        String actionName = ctlReq.getActionName ();
        String serviceType = ctlReq.getServiceType ();
        requestArgList = ctlReq.getArgumentList ();
        
        Method funcObj;
        try
        {
            // getMethod finds only public methods, inherited ones included, whose single parameter
            // type is exactly the argument list's runtime class, so an action method must be
            // declared with that type.
            funcObj = getClass ().getMethod (actionName, new Class[] {requestArgList.getClass ()});
        }
        catch (SecurityException e)
        {
            Logger.debug (TAG, "[executeAction] Security exception: " + actionName);
            invalidActionControlRecieved (ctlReq);
            return;
        }
        catch (NoSuchMethodException e)
        {
            Logger.debug (TAG, "[executeAction] No action: " + actionName);
            invalidActionControlRecieved (ctlReq);
            return;
        }
        
        ActionResult retObj = null;
        if (funcObj != null)
        {
            try
            {
                // An exception thrown inside the action method or a failed invoke only logs and
                // leaves retObj null, which ends in a 501 fault below.
                retObj = (ActionResult) funcObj.invoke (this, new Object[]{requestArgList});
            }
            catch (IllegalArgumentException e)
            {
                Logger.debug (TAG, "[executeAction] IllegalArgumentException: " + actionName);
            }
            catch (IllegalAccessException e)
            {
                Logger.debug (TAG, "[executeAction] IllegalAccessException: " + actionName);
            }
            catch (InvocationTargetException e)
            {
                Logger.debug (TAG, "[executeAction] InvocationTargetException: " + actionName);
            }
        }
        if (retObj != null)
        {
            // Any status other than 200 becomes a fault carrying the method's own code and
            // description.
            if (retObj.statusCode != 200)
            {
                sendFaultActionControlResponse (ctlReq, retObj.statusCode, retObj.description);
            }
            else
            {
                ActionResponse actionRes = new ActionResponse ();
                actionRes.setResponse (actionName, serviceType, retObj.responseArgs);
                ctlReq.post (actionRes);
            }
        }
        else
        {
            // Reached when the action method returned null or could not be invoked; the empty
            // description selects the code-only fault overload.
            sendFaultActionControlResponse (ctlReq, 501, "");
        }
    }

    /**
     * Send a fault response.
     */
    protected void sendFaultActionControlResponse (ControlRequest ctlReq, int errorCode, String errorDescription)
    {
        ControlResponse actRes = new ActionResponse ();
        // An empty description sends only the code, so the response text comes from
        // setFaultResponse's single-argument form.
        if (errorDescription.length () > 0)
            actRes.setFaultResponse (errorCode, errorDescription);
        else
            actRes.setFaultResponse (errorCode);
        ctlReq.post (actRes);
    }

    /**
     * Send an invalid action response error.
     */
    protected void invalidActionControlRecieved (
            ControlRequest ctlReq)
    {
        ControlResponse actRes = new ActionResponse ();
        // 401 is the UPnP "Invalid Action" error code.
        actRes.setFaultResponse (401);
        ctlReq.post (actRes);
    }

    /**
     * Send an invalid argument response error.
     */
    protected void invalidArgumentsControlRecieved (
            ControlRequest ctlReq)
    {
        ControlResponse actRes = new ActionResponse ();
        // 402 is the UPnP "Invalid Args" error code.
        actRes.setFaultResponse (402);
        ctlReq.post (actRes);
    }

    /**
     * Send the result of action failed response error.
     */
    protected void controlActionFailed (ControlRequest ctlReq)
    {
        ControlResponse actRes = new ActionResponse ();
        // 501 is the UPnP "Action Failed" error code.
        actRes.setFaultResponse (501);
        ctlReq.post (actRes);
    }

    /**
     * Send optional action not implement response error.
     */
    protected void optionalActionNotImplemented (
            ControlRequest ctlReq)
    {
        ControlResponse actRes = new ActionResponse ();
        // 602 is the UPnP "Optional Action Not Implemented" error code.
        actRes.setFaultResponse (602);
        ctlReq.post (actRes);
    }

    /**
     * Pass the action and its arguments as JSON to the JS layer callback.
     */
    protected boolean actionCallback (String actionName, ArgumentList argList)
    {
        return actionCallback (actionName, argList, false);
    }

    protected boolean actionCallback (String actionName, ArgumentList argList, boolean isNeedClientInfo)
    {
        boolean success = false;
        
        // Adds to the caller's own list, so the extra argument stays in argList after this
        // returns.
        if (isNeedClientInfo)
            argList.addArgument ("ClientInfo", m_clientInfo);
        
        // Arguments.
        JSONObject jsonObj = new JSONObject ();
        // Each argument becomes one JSON member keyed by its name, in list order.
        for (int i = 0; i < argList.size (); i++)
        {
            Argument arg = argList.getArgument (i);
            try
            {
                jsonObj.put (arg.getName (), arg.getValue ());
            }
            catch (JSONException e)
            {
                Logger.debug (TAG, "[actionCallback] action = " + actionName + " JSONException: " + e.getMessage ());
                // Returns false before anything reaches the JS layer, so one bad argument cancels
                // the whole callback.
                return success;
            }
        }
        // The JS callback receives two strings: the action name and the arguments as a JSON object
        // text.
        String[] params = {
            actionName,
            jsonObj.toString ()
        };
        // Queues the call on the JS host; true only means it was handed over, not that the UI
        // handled it.
        m_HufJS.AddJSFunction ("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", params);
        success = true;
        
        return success;
    }

    /** 
     * Update a state variable
     * @param stateVar  State Variable.
     * @param value  State value.
     */
    protected void updateStateVariable (StateVariable stateVar, String value)
    {
        // Only a real change is queued, so setting the same value twice sends no event.
        if (!stateVar.getValue ().equals (value))
        {
            stateVar.setValue (value);
            addToNotifyList (stateVar);
        }
    }

    /**
     * Overload function updateStateVariable for Integer.
     * @param stateVar State Variable.
     * @param value
     */
    protected void updateStateVariable (StateVariable stateVar, int value)
    {
        // Compares as integers, so a value equal to the current integer value queues nothing.
        if (stateVar.getIntegerValue () != value)
        {
            stateVar.setValue (value);
            addToNotifyList (stateVar);
        }
    }

    /**
     * Overload function updateStateVariable for Boolean.
     * @param stateVar State Variable.
     * @param value
     */
    protected void updateStateVariable (StateVariable stateVar, boolean value)
    {
        // Compares as booleans, so setting the current value again queues nothing.
        if (stateVar.getBooleanValue () != value)
        {
            stateVar.setValue (value);
            addToNotifyList (stateVar);
        }
    }

    /**
     * Add a subscriber.
     * @param sub
     */
    public void addSubscriber (Subscriber sub)
    {
        m_subscriberList.add (sub);
    }

    /**
     * Return subscriber whose id was given.
     * @param name  Id of subscriber.
     * @return  Subscriber that matched id, or null.
     */
    public Subscriber getSubscriber (String name)
    {
        Subscriber subscriber = null;
        String sid = null;
        int subListCnt = m_subscriberList.size ();
        for (int n = 0; n < subListCnt; n++)
        {
            subscriber = m_subscriberList.getSubscriber (n);
            // Null entries in the subscriber list are skipped instead of ending the search.
            if (subscriber == null) continue;

            sid = subscriber.getSID ();

            // Matches the SID exactly, case included; subscribers without a SID never match.
            if (sid != null && sid.equals (name))
                return subscriber;
        }
        Logger.debug (TAG, "[getSubscriber] Cannot get subscriber: " + name);
        return null;
    }

    /**
     * Remove a subscriber.
     * @param sub
     */
    public void removeSubscriber (Subscriber sub)
    {
        m_subscriberList.remove (sub);
    }

    protected void addToNotifyList (StateVariable stateVar)
    {
        // Locks the list that sendNotifyNow snapshots and clears on the timer thread.
        synchronized (m_eventNotifyList)
        {
            for (int i = 0; i < m_eventNotifyList.size (); i++)
            {
                StateVariable var = m_eventNotifyList.get (i);
                // Deduplicates by variable name: two changes to one variable before a send leave
                // one entry, and since the entry is the variable object itself, the send carries
                // its latest value.
                if (var.getVariableName ().equals (stateVar.getVariableName ()))
                    return;
            }
            m_eventNotifyList.add (stateVar);
        }
    }

    /**
     * Send all monitored state variables to a subscriber, as LastChange when moderated eventing applies.
     * @param sub
     */
    public void notifyAllStateVariables (Subscriber sub)
    {
        // Sends the whole monitored list to one subscriber; it neither touches the pending list
        // nor updates m_lastNotifyTime.
        if (bApplyModeratedEventing)
        {
            String valueLastChange = createLastChangeValue (m_monitorStateVarList, EVENTNS);
            notify (sub, LASTCHANGE, valueLastChange);
        }
        else
        {
            notify (sub, m_monitorStateVarList);
        }
    }

    /**
     * Schedule sending of pending changes, no sooner than m_maxEventRate after the last notify.
     */
    public void notifyPropertyChange ()
    {
        // With nobody subscribed, pending changes are thrown away instead of being kept for a
        // later subscriber.
        if (m_subscriberList.size () == 0)
        {
            Logger.debug (TAG, "[notifyPropertyChange] No subscribers.");
            m_eventNotifyList.removeAllElements ();
            
            return;
        }

        // If a send is already scheduled, nothing more is needed because that task reads the
        // pending list when it runs.
        if (m_NotifyTask == null)
        {
            long delayTime = 0;

            // Example: with m_maxEventRate 200 and the last send 50 ms ago, the delay is 150 ms;
            // if the last send was 300 ms ago, the delay is 0.
            long timeGap = System.currentTimeMillis () - m_lastNotifyTime;
            if (timeGap < m_maxEventRate)
                delayTime = m_maxEventRate - timeGap;

            // Drops cancelled tasks from the timer queue before the new one is added.
            m_timer.purge ();
            m_NotifyTask = new NotifyTask ();
            m_timer.schedule (m_NotifyTask, delayTime);
        }
    }

    /**
     * Send pending state variable changes to all subscribers.
     */
    protected void sendNotifyNow ()
    {
        if (m_subscriberList.size () == 0)
        {
            Logger.debug (TAG, "[sendNotifyNow] No subscribers.");
            m_eventNotifyList.removeAllElements ();
            return;
        }

        // Can happen when notifyAllStateVariables or an earlier send already left nothing queued.
        if (m_eventNotifyList.size () == 0)
        {
            Logger.debug (TAG, "[sendNotifyNow] No property change.");
            return;
        }

        StateVariableList varList;
        // Copying and clearing under one lock hands this batch to the sender, and changes queued
        // during the network posts below go to the next batch.
        synchronized (m_eventNotifyList)
        {
            varList = (StateVariableList) m_eventNotifyList.clone ();
            m_eventNotifyList.removeAllElements ();
        }

        if (bApplyModeratedEventing)
        {
            String valueLastChange = createLastChangeValue (varList, EVENTNS);

            // Stamped before the posts, so the rate limit counts from the start of this send.
            m_lastNotifyTime = System.currentTimeMillis ();
            // Walks downward because notify may remove an expired subscriber, and removing at or
            // above the index does not shift the entries still to be visited.
            for (int i = m_subscriberList.size () - 1; i >= 0; i--)
                notify (m_subscriberList.getSubscriber (i), LASTCHANGE, valueLastChange);
        }
        else
        {
            m_lastNotifyTime = System.currentTimeMillis ();
            for (int i = m_subscriberList.size () - 1; i >= 0; i--)
                notify (m_subscriberList.getSubscriber (i), varList);
        }
    }

    private boolean notify (Subscriber sub, String varName, String varValue)
    {
        boolean success = false;
        // An expired subscriber is removed and gets nothing; the method then returns false.
        if (sub.isExpired ())
            removeSubscriber (sub);
        else
        {
            String host = sub.getDeliveryHost ();
            int port = sub.getDeliveryPort ();

            NotifyRequest notifyReq = new NotifyRequest ();
            notifyReq.setRequest (sub, varName, varValue);
            // The POST blocks this timer thread until the subscriber answers.
            HTTPResponse res = notifyReq.post (host, port);
            if (res.isSuccessful ())
            {
                // The count only grows after a successful response, so a failed delivery does not
                // advance it.
                sub.incrementNotifyCount ();
                success = true;
            }
        }
        return success;
    }
    
    private boolean notify (Subscriber sub, StateVariableList varList)
    {
        boolean success = false;
        if (sub.isExpired ())
            removeSubscriber (sub);
        else
        {
            String host = sub.getDeliveryHost ();
            int port = sub.getDeliveryPort ();

            NotifyRequest notifyReq = new NotifyRequest ();
            notifyReq.setRequest (sub, varList);
            HTTPResponse res = notifyReq.post (host, port);
            if (res.isSuccessful ())
            {
                sub.incrementNotifyCount ();
                success = true;
            }
        }
        return success;
    }

    /**
     * Build the escaped LastChange event XML for the given variables.
     * @param varList  List of variables.
     * @param strEventNS
     * @return
     */
    private String createLastChangeValue (StateVariableList varList, String strEventNS)
    {
        // Builds an Event element holding one InstanceID element, with one child per variable
        // whose val attribute holds the value.
        Node eventNode = new Node (EVENT);
        eventNode.setAttribute ("xmlns", strEventNS);

        Node instanceNode = new Node (INSTANCEID);
        // Instance ID is always 0, so all variables are reported under a single instance.
        instanceNode.setAttribute ("val", "0");
        eventNode.addNode (instanceNode);

        for (int i = 0; i < varList.size (); i++)
        {
            StateVariable stateVar = varList.get (i);
            StringBuilder sbValue = new StringBuilder (stateVar.getValue ());
            // Each value goes through xmlFormalize before it becomes an attribute, and the whole
            // document goes through it again below so it can travel as the text of the LastChange
            // variable.
            sbValue = StringUtil.xmlFormalize (sbValue);

            Node varNameNode = new Node (stateVar.getVariableName ());
            varNameNode.setAttribute ("val", sbValue.toString ());
            instanceNode.addNode (varNameNode);
        }

        StringBuilder sbNode = new StringBuilder (eventNode.toString ());
        return StringUtil.xmlFormalize (sbNode).toString ();
    }
    
    /**
     * Inner class, so run reaches the enclosing service's pending list and task field.
     */
    public class NotifyTask extends TimerTask
    {
        @Override
        public void run ()
        {
            sendNotifyNow ();
            // Cleared only after the send finishes, so notifyPropertyChange calls made during the
            // send schedule nothing new.
            m_NotifyTask = null;
        }
    }
}
