package com.torletro.dms.kernel;

import java.util.Vector;

/**
 * List of MacInfo entries, looked up by MAC address ignoring case.
 */
class MacInfoList extends Vector<MacInfo>
{
    public MacInfoList ()
    {
    }
    /**
     * Check whether an entry with the given MAC address exists.
     * @param mac
     */
    public boolean contains (String mac)
    {
        // Both sides are lowercased, so "AA:BB" and "aa:bb" name the same entry.
        for (int i = 0; i < this.size (); i++)
        {
            if (this.get (i).getMacAddress ().toLowerCase ().equals (mac.toLowerCase ()))
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Get the entry with the given MAC address.
     * @return the matching entry, or null
     */
    public MacInfo getMacObj (String mac)
    {
        MacInfo obj = null;
        for (int i = 0; i < this.size (); i++)
        {
            obj = this.get (i);
            if (obj.getMacAddress ().toLowerCase ().equals (mac.toLowerCase ()))
            {
                return obj;
            }
        }
        return null;
    }
    /**
     * Remove entries with the given MAC address.
     * @param mac
     */
    public void remove (String mac)
    {
        for (int i = 0; i < this.size (); i++)
        {
            if (this.get (i).getMacAddress ().toLowerCase ().equals (mac.toLowerCase ()))
            {
                this.remove (i--);
            }
        }
    }
    /**
     * Get all MAC addresses, or null if the list is empty.
     */
    public String[] getMacList ()
    {
        // Callers get null, not an empty array, when there are no entries.
        String[] macList = null;

        if (this.isEmpty ())
        {
            return macList;
        }

        Vector<String> list = new Vector<String> ();
        for (int i = 0; i < this.size (); i++)
        {
            list.add (this.get (i).getMacAddress ());
        }
        
        // The array is sized to the entry count, so toArray fills it and returns it.
        String[] array = new String[this.size ()];
        macList = list.toArray (array);

        return macList;
    }
}
