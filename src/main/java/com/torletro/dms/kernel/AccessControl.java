/*
 * Keeps an allow list of device MAC addresses, each with an expiry time, plus a cache mapping IP
 * addresses to MACs read from /proc/net/arp. The constructor loads the list from an app-internal
 * file. allowDevice and blockDevice change the list and rewrite or delete that file, while the
 * IP-based variants first map an IP to its MAC through the cache. The auto-allow flag is saved in
 * shared preferences. The hufJS, preference manager and auto-allow fields are static, so all
 * instances share the values set by the latest constructor.
 */
package com.torletro.dms.kernel;

import android.content.Context;

import com.torletro.dms.spark.utilities.Logger;
import com.torletro.dms.spark.utilities.MiscUtils;
import com.torletro.dms.spark.utilities.PreferencesManager;
import com.torletro.huf.IHufJS;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AccessControl
{
	private static final String TAG = "AccessControl";
	private static final String ARP_FILENAME = "/proc/net/arp";
	private static final String sPreferenceName = "DMS-Setting";
	private static final String sAutoAllow = "AutoAllow";
	private static IHufJS m_HufJS = null;
	private static PreferencesManager m_PreferenceMgr = null;
	private static boolean m_bAutoAllow = false;
	private MacInfoList m_AllowAccessList = new MacInfoList();
	/**
	 * Maps IP address to MAC address as read from the ARP table. It is cleared and refilled on
	 * every update.
	 */
	private HashMap<String, String> m_arpMap = new HashMap<String, String>();
	
	private static final String ACCESSCONTROL_FILENAME = "AccessControl";
	private static final int nExpiredDays = 7;
	/**
	 * 86,400,000 ms in a day, so with nExpiredDays = 7 an allowance lasts 604,800,000 ms.
	 */
	private static final long lMillisOfADay = (60 * 60 * 24 * 1000);		// (second * miniute * hour * millisecond)
	
	public AccessControl(IHufJS hufJS)
	{
		m_HufJS = hufJS;
		
		// m_HufJS must be assigned first, because the file is opened through its activity.
		m_AllowAccessList = readAccessControlFile();
		m_PreferenceMgr = new PreferencesManager(m_HufJS.getActivity(), sPreferenceName);
		m_bAutoAllow = false;
	}
	
	public String[] getAllowAccessList()
	{
		// Returns null rather than an empty array when nothing is allowed.
		if (m_AllowAccessList.isEmpty()) { return null; }
		return m_AllowAccessList.getMacList();
	}
	
	public String[] getForbidAccessList()
	{	
			// Update current ARP table.
			updateCachedARPList();

			// Entries are removed from this copy while the original is iterated, so the iterator
			// never sees its own map change.
			HashMap<String, String> arpMap = (HashMap<String, String>) m_arpMap.clone();
		
			// Remove devices which already be allowed.
			Iterator<Map.Entry<String, String>> itArp = m_arpMap.entrySet().iterator();
			while (itArp.hasNext())
			{
				Map.Entry<String, String> objArp = itArp.next();
				if (m_AllowAccessList.contains(objArp.getValue()))
				{
					arpMap.remove(objArp.getKey());
				}
			}
			
			// Put the remaining forbidden devices into String array.
			String[] list = new String[arpMap.size()];
			// The values are MAC addresses, so the result lists devices seen on the network but
			// not allowed. Their order follows the HashMap and is unspecified.
			String[] list1 = arpMap.values().toArray(list);
			
			return list1;
	}
	
	public void setAutoAllow(boolean bEnable)
	{
		// Preferences are written only when the value actually changes.
		if (bEnable != m_bAutoAllow)
		{
			m_bAutoAllow = bEnable;
			m_PreferenceMgr.setPreferencesBoolean(sAutoAllow, m_bAutoAllow);
			m_PreferenceMgr.savePreferences();
		}
	}
	
	public boolean isAutoAllowAccess()
	{
		return m_bAutoAllow;
	}
	
	public boolean isAllowedMac(String sMacAddress)
	{
		if (sMacAddress == null || sMacAddress.length() == 0) { return false; }
		
		MacInfo objMac = m_AllowAccessList.getMacObj(sMacAddress);
		if (objMac != null)
		{
			// Remove from Allow Access List if its time expired.
			boolean bIsExpired = objMac.isExpired();
			// Expired entries are dropped from the in-memory list only. The stored file is not
			// rewritten here.
			if (bIsExpired)
			{
				m_AllowAccessList.remove(objMac);
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}
	
	public boolean isAllowedIP(String sIP)
	{
		String sMac = getMacFromCachedARP(sIP);
		return isAllowedMac(sMac);
	}
	
	public String getMacFromCachedARP(String sIP)
	{
		String sMac = m_arpMap.get(sIP);
		// A miss rereads the ARP table once. If the IP is still absent the result is null, which
		// isAllowedMac treats as not allowed.
		if (sMac == null || sMac.length() == 0)
		{
			// Update current ARP table.
			updateCachedARPList();
			sMac = m_arpMap.get(sIP);
		}
		
		return sMac;
	}

	public void allowDevice(String sMacAddress)
	{
		if (!m_AllowAccessList.contains(sMacAddress))
		{
			// Expiry is the current time plus seven days, so now = 1,000 ms gives 604,801,000 ms.
			// An address already listed keeps its old expiry.
			MacInfo objMac = new MacInfo(sMacAddress, calcExpiredTime(System.currentTimeMillis()));
			m_AllowAccessList.add(objMac);
			saveAccessControlList(m_AllowAccessList);
		}
	}

	public void allowDeviceByIP(String sIP)
	{
		String sMac = getMacFromCachedARP(sIP);
		allowDevice(sMac);
	}

	public void blockDevice(String sMacAddress)
	{
		if (m_AllowAccessList.contains(sMacAddress))
		{
			m_AllowAccessList.remove(sMacAddress);
			// The file is deleted once the list is empty, because saveAccessControlList returns
			// without writing for an empty list and would leave the old entries on disk.
			if (m_AllowAccessList.isEmpty()) { deleteAccessControlFile(); }
			else { saveAccessControlList(m_AllowAccessList); }
		}
	}

	public void blockDeviceByIP(String sIP)
	{
		String sMac = getMacFromCachedARP(sIP);
		blockDevice(sMac);
	}

	public void blockAll()
	{
		// Also saves auto-allow as off if it was on.
		setAutoAllow(false);
		m_AllowAccessList.removeAllElements();
		
		// Delete AccessControl file.
		deleteAccessControlFile();
	}
	
	public void updateCachedARPList()
	{
		// Clear cached ARP MAP.
		m_arpMap.clear();
		
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(ARP_FILENAME));
			// skip header line.
			String line = br.readLine();
			while ((line = br.readLine()) != null)
			{
				// Columns are separated by runs of spaces. In the Linux ARP table, column 0 is the
				// IP address and column 3 is the hardware address. Shorter lines are skipped.
				String[] splitted = line.split(" +");
				if ((splitted != null) && (splitted.length >= 4))
				{
					// Basic sanity check
					// IP address is in KEY, MAC is in VALUE.
					m_arpMap.put(splitted[0], splitted[3]);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure leaves the map empty or holding only the lines read so far.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (br != null)
					br.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private MacInfoList readAccessControlFile()
	{
		MacInfoList readList = new MacInfoList();
		
		// If the file does not exist, the result is an empty list.
		if (MiscUtils.existedInternalFile(m_HufJS.getActivity(), ACCESSCONTROL_FILENAME))
		{
			//Get the text file
			FileInputStream fin;
			BufferedReader br = null;  
			
			try
			{
				fin = MiscUtils.loadInternalFile(m_HufJS.getActivity(), ACCESSCONTROL_FILENAME);
				
				br = new BufferedReader(new FileReader(fin.getFD()));
					
				if (br == null)
				{
					return readList;
				}
					
				// An empty file gives an empty list.
				if (!br.ready())
				{
					br.close();
					return readList;
				}
				
				String line;
				line = br.readLine();
				while (line != null)
				{
					String[] splits = line.split(" ");
					// Each line holds a MAC and its expiry in milliseconds, separated by one
					// space, for example "aa:bb:cc:dd:ee:ff 12345". Lines with a different field
					// count, or whose first field is not six colon-separated pairs, are skipped.
					if (splits.length == 2 && splits[0].matches("..:..:..:..:..:.."))
					{
						readList.add(new MacInfo(splits[0], Long.parseLong(splits[1])));
					}
					line = br.readLine();
				}
			}
			catch (IOException e)
			{
				Logger.debug(TAG, "[readAccessControlFile] Read AccessControl file fail.");
			}
			finally
			{
				try
				{
					if (br != null)
						br.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return readList;
	}
	
	private void saveAccessControlList(MacInfoList macList)
	{
		// An empty list writes nothing and leaves any existing file untouched. blockDevice and
		// blockAll delete the file instead.
		if (macList == null || macList.isEmpty()) { return; }
		
		BufferedWriter bw = null;
		FileOutputStream fout = null;
		
		try
		{
			// MODE_PRIVATE replaces the file's contents, so the whole list is written each time.
			fout = m_HufJS.getActivity().openFileOutput(ACCESSCONTROL_FILENAME, Context.MODE_PRIVATE);
			bw = new BufferedWriter(new FileWriter(fout.getFD()));
			
			StringBuilder sLine = new StringBuilder();
			for (int i=0; i<macList.size(); i++)
			{
				sLine.setLength(0);
				sLine.append(macList.get(i).getMacAddress());
				sLine.append(" ");
				// Writes the same "MAC expiry" line format that readAccessControlFile parses.
				sLine.append(macList.get(i).getExpiredTime());
					
				bw.write(sLine.toString());
				bw.newLine();
			}
		}
		catch (FileNotFoundException e)
		{
			Logger.debug(TAG, "[saveAccessControlFile] FileNotFoundException.");
		}
		catch (IOException e)
		{
			Logger.debug(TAG, "[saveAccessControlFile] IOException.");
		}
		finally
		{
			try
			{
				if (bw != null)
					bw.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void deleteAccessControlFile()
	{
		if (MiscUtils.existedInternalFile(m_HufJS.getActivity(), ACCESSCONTROL_FILENAME))
		{
			m_HufJS.getActivity().deleteFile(ACCESSCONTROL_FILENAME);
		}
	}

	private long calcExpiredTime(long lBaseTimeMS)
	{
		// The int day count is widened to long before the multiply, so 7 * 86,400,000 cannot
		// overflow.
		return (lBaseTimeMS + (nExpiredDays * lMillisOfADay));
	}
}
