/*
 * Maps IP addresses to MAC addresses by parsing the kernel ARP table at /proc/net/arp into a
 * cache. getMacFromIP checks the cache first. On a miss or an empty value it rebuilds the whole
 * cache once and looks again, returning null if the IP is still absent.
 */
package com.torletro.dmr.kernel;

import com.torletro.dmr.spark.utilities.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * This class provides ARP list
 */
public class NetworkInfo
{
   final static private String TAG = "NetworkInfo";
   final static private String ARP_FILENAME = "/proc/net/arp";
   /**
    * Keyed by the first ARP column (IP address); the value is the fourth column (hardware
    * address).
    */
   private HashMap<String, String> m_arpMap = new HashMap<String, String>();
   
   public String getMacFromIP(String ip)
   {
      String result = m_arpMap.get(ip);
      if (result == null || result.length() == 0)   // If not found, try to update and parse again
      {
         updateCachedARPList();
         result = m_arpMap.get(ip);
      }
      
      return result;
   }
   
   private void updateCachedARPList()
   {
      m_arpMap.clear();   // Always get the latest one
      
      BufferedReader br = null;
      try
      {
         br = new BufferedReader(new FileReader(ARP_FILENAME));
         String line;
         
         br.readLine(); // Drop the column names
         while ((line = br.readLine()) != null) 
         {
            // Columns are padded with runs of spaces, so "IP HWtype Flags HWaddress ..." splits
            // with index 0 as the IP and index 3 as the MAC.
            String[] splitted = line.split(" +");
            if (splitted != null && splitted.length >= 4) 
            {
               // Basic sanity check
               m_arpMap.put(splitted[0], splitted[3]);
               
               Logger.debug(TAG, "[readARPCacheList] (" + splitted[0] + " ==> " + splitted[3] + ")");
            }
         }
      }
      catch (Exception e)
      {
         // A missing or unreadable file is only printed, so the lookup then returns null.
         e.printStackTrace();
      }
      finally
      {
         if (br != null)
         {
            try
            {
               br.close();
            }
            catch (IOException e1)
            {
               e1.printStackTrace();
            }
         }
      }
   }
}
