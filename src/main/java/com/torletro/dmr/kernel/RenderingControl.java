package com.torletro.dmr.kernel;

import com.torletro.dmr.spark.upnp.ArgumentList;
import com.torletro.dmr.spark.upnp.StateVariable;
import com.torletro.huf.IHufJS;

import java.util.Arrays;
import java.util.Timer;

@SuppressWarnings("unused")
public class RenderingControl extends Service 
{
   final static public String SCPDURL = "MediaRenderer_RenderingControl/scpd.xml";
   final static public String controlURL = "MediaRenderer_RenderingControl/control";
   final static public String eventSubURL = "MediaRenderer_RenderingControl/event";
   final static public String serviceType = "urn:schemas-upnp-org:service:RenderingControl:1";
   
   // Service State Variables
   
   /**
    * A reference to a list of all the preset names that can be applied to the rendering control for the selected instance
    */
   private static StateVariable PresetNameList = new StateVariable("PresetNameList", "CurrentPresetNameList", "FactoryDefaults,InstallationDefaults");
   
   /**
    * Requested channel for an action that takes a Channel parameter as an input.
    */
   private static StateVariable A_ARG_TYPE_Channel = new StateVariable("A_ARG_TYPE_Channel", "Channel", "0");                                                          // Default: "0"
   /**
    * Name of a preset.
    */
   private static StateVariable A_ARG_TYPE_PresetName = new StateVariable("A_ARG_TYPE_PresetName", "PresetName", "");                                                           // Default: ""

   // Moderated Eventing
   private static StateVariable Mute = new StateVariable("Mute", "CurrentMute", false);                                      // Default: false
   /**
    * These are static, so every RenderingControl instance shares the same values and attributes.
    */
   private static StateVariable Volume = new StateVariable("Volume", "CurrentVolume", 0);  // Default: 0
   /**
    * Instance ID
    */
   private static StateVariable A_ARG_TYPE_InstanceID = new StateVariable("A_ARG_TYPE_InstanceID", "InstanceID", "0");   // Default: 0
   
   // Construct and initialize state variable list

   public RenderingControl(IHufJS HufJS, DMREngine engine) 
   {
      super(HufJS, engine);
      
      // Changes are sent at most once per 200 ms. Service.notifyPropertyChange delays a notify
      // that comes sooner than that.
      m_maxEventRate = 200;  // 200 ms
      // Gives "urn:schemas-upnp-org:metadata-1-0/RCS/", used as the xmlns of the Event node inside
      // LastChange.
      EVENTNS = "urn:schemas-upnp-org:metadata-1-0".concat("/RCS/");
      m_timer = new Timer("RCS Eventing Timer");
      // Changes go out folded into one LastChange value instead of as separate evented variables.
      bApplyModeratedEventing = true;

      // Each attribute is copied onto the variable's node in LastChange, e.g. <Mute val="0"
      // channel="Master"/>.
      Mute.setAttribute("channel", "Master");
      Volume.setAttribute("channel", "Master");
      
      // Initialize monitor state variable list
      m_monitorStateVarList.add(Mute);
      m_monitorStateVarList.add(Volume);
      m_monitorStateVarList.add(PresetNameList);
   }

   // Actions

   /**
    * The ListPresets action returns a comma-separated list of preset names that are currently available.
    * @param argList
    */
   public ActionResult ListPresets(ArgumentList argList) 
   {
      ActionResult result = new ActionResult();
      // The count must match the action's arguments exactly: one here (InstanceID), two for
      // channel reads, three for sets.
      if (argList.size() != 1)
      {
         result.statusCode = 402;   // Invalid Args
      }
      else
      {
         // Get InstanceID
         String instanceID = argList.getArgument("InstanceID").getValue();
         if (!isValidInstanceID(instanceID))
         {
            result.statusCode = 718;   // INVALID_INSTANCE_ID
            result.description = RCS.ErrorCode.code2String(result.statusCode);
         }
         else
         {
            result.responseArgs.addArgument(PresetNameList.getArgument());
         }
      }

      return result;
   }

   public ActionResult SelectPreset(ArgumentList argList) 
   {
      ActionResult result = new ActionResult();
      if (argList.size() != 2)
      {
         result.statusCode = 402;   // Invalid Args
      }
      else
      {
         // Get InstanceID
         String instanceID = argList.getArgument("InstanceID").getValue();
         if (!isValidInstanceID(instanceID))
         {
            result.statusCode = 718;   // INVALID_INSTANCE_ID
            result.description = RCS.ErrorCode.code2String(result.statusCode);
         }
         else
         {
            // Get presetName
            String presetName = argList.getArgument("PresetName").getValue();
            if (!Arrays.asList(PresetNameList.getValue().split(",")).contains(presetName))  // Cannot find presetName in current "PresetNameList"
            {
               result.statusCode = 701;   // INVALID_PRESET_NAME
               result.description = RCS.ErrorCode.code2String(result.statusCode);
            }
            else
            {
               // Only records the name. No callback is made and no event is queued.
               A_ARG_TYPE_PresetName.setValue(presetName);
            }
         }
      }

      return result;
   }

   /**
    * Returns
    *  CurrentMute
    *  indicating whether the channel is currently muted or unmuted.
    * @param argList
    */
   public ActionResult GetMute(ArgumentList argList) 
   {
      ActionResult result = new ActionResult();
      if (argList.size() != 2)
      {
         result.statusCode = 402;   // Invalid Args
      }
      else
      {
         // Get InstanceID
         String instanceID = argList.getArgument("InstanceID").getValue();
         if (!isValidInstanceID(instanceID))
         {
            result.statusCode = 718;   // INVALID_INSTANCE_ID
            result.description = RCS.ErrorCode.code2String(result.statusCode);
         }
         else
         {
            // Get Channel
            String channel = argList.getArgument("Channel").getValue();
            if (!isValidChannel(channel))
            {
               result.statusCode = 402;   // Invalid Args
               result.description = RCS.ErrorCode.code2String(result.statusCode);
            }
            else
            {
               result.responseArgs.addArgument(Mute.getArgument());
            }
         }
      }

      return result;
   }

   /**
    * The GetVolume action returns the current volume setting  of the indicated channel.
    * @param argList
    */
   public ActionResult GetVolume(ArgumentList argList) 
   {
      ActionResult result = new ActionResult();
      if (argList.size() != 2)
      {
         result.statusCode = 402;   // Invalid Args
      }
      else
      {
         // Get InstanceID
         String instanceID = argList.getArgument("InstanceID").getValue();
         if (!isValidInstanceID(instanceID))
         {
            result.statusCode = 718;   // INVALID_INSTANCE_ID
            result.description = RCS.ErrorCode.code2String(result.statusCode);
         }
         else
         {
            // Get Channel
            String channel = argList.getArgument("Channel").getValue();
            if (!isValidChannel(channel))
            {
               result.statusCode = 402;   // Invalid Args
               result.description = RCS.ErrorCode.code2String(result.statusCode);
            }
            else
            {
               result.responseArgs.addArgument(Volume.getArgument());
            }
         }
      }

      return result;
   }

   /**
    * The SetMute action sets the mute for the selected channel.
    * @param argList
    */
   public ActionResult SetMute(ArgumentList argList) 
   {
      ActionResult result = new ActionResult();
      if (argList.size() != 3)
      {
         result.statusCode = 402;   // Invalid Args
      }
      else
      {
         // Get InstanceID
         String instanceID = argList.getArgument("InstanceID").getValue();
         if (!isValidInstanceID(instanceID))
         {
            result.statusCode = 718;   // INVALID_INSTANCE_ID
            result.description = RCS.ErrorCode.code2String(result.statusCode);
         }
         else
         {
            // Get Channel
            String channel = argList.getArgument("Channel").getValue();
            if (!isValidChannel(channel))
            {
               result.statusCode = 402;   // Invalid Args
               result.description = RCS.ErrorCode.code2String(result.statusCode);
            }
            else
            {
               // As in SetVolume, Mute is not set here. It changes only through updateMute.
               if (!actionCallback("SetMute", argList))
               {
                  // Action failed
                  result.statusCode = 501;
               }
            }
         }
      }

      return result;
   }

   /**
    * Sets the current volume setting of the indicated channel.
    * @param argList
    */
   public ActionResult SetVolume(ArgumentList argList) 
   {
      ActionResult result = new ActionResult();
      if (argList.size() != 3)
      {
         result.statusCode = 402;   // Invalid Args
      }
      else
      {
         // Get InstanceID
         String instanceID = argList.getArgument("InstanceID").getValue();
         if (!isValidInstanceID(instanceID))
         {
            result.statusCode = 718;   // INVALID_INSTANCE_ID
            result.description = RCS.ErrorCode.code2String(result.statusCode);
         }
         else
         {
            // Get Channel
            String channel = argList.getArgument("Channel").getValue();
            if (!isValidChannel(channel))
            {
               result.statusCode = 402;   // Invalid Args
               result.description = RCS.ErrorCode.code2String(result.statusCode);
            }
            else
            {
               // Get DesiredVolume
               int desiredVolume = argList.getArgument("DesiredVolume").getIntegerValue();
               // DesiredVolume must lie in 0..100 inclusive. Anything outside gives 402 with no
               // description.
               if (desiredVolume < 0 || desiredVolume > 100)
               {
                  result.statusCode = 402;   // Invalid Args
               }
               else
               {
                  // Only forwards the request to the UI. Volume itself changes when updateVolume
                  // is called back, which is what sends the event.
                  if (!actionCallback("SetVolume", argList))
                  {
                     // Action failed
                     result.statusCode = 501;
                  }
               }
            }
         }
      }

      return result;
   }
   
   /**
    * Only a real change queues Mute and schedules a notify, so repeated calls with the same value
    * send nothing.
    */
   public void updateMute(boolean mute)
   {
      if (Mute.getBooleanValue() != mute)
      {
         Mute.setValue(mute);
         addToNotifyList(Mute);
         
         notifyPropertyChange();
      }
   }
   
   /**
    * Same rule as updateMute: an unchanged volume sends no event.
    */
   public void updateVolume(int volume)
   {
      if (Volume.getIntegerValue() != volume)
      {
         Volume.setValue(volume);
         addToNotifyList(Volume);
         
         notifyPropertyChange();
      }
   }
   
   private boolean isValidInstanceID(String instanceID)
   {
      // Only the exact string held by A_ARG_TYPE_InstanceID ("0") passes. "00" or " 0" is rejected
      // with 718.
      return instanceID.equals(A_ARG_TYPE_InstanceID.getValue());
   }
   
   private boolean isValidChannel(String channel)
   {
      // Names are compared case-sensitively. GetMute and GetVolume return the single Mute or
      // Volume value whatever channel was asked for.
      return (channel.equals("Master") || channel.equals("LF") || channel.equals("RF"));
   }   
}
