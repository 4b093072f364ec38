package com.torletro.dms.kernel;

/**
 * MAC address together with the time at which its entry expires.
 */
class MacInfo
{
    /**
     * Expiry is an absolute time in the same milliseconds as System.currentTimeMillis.
     */
    private String m_mac = "";
    private long m_expiredTime = 0;
    public MacInfo (String mac, long time)
    {
        m_mac = mac;
        m_expiredTime = time;
    }
    /**
     * @return the m_mac
     */
    public String getMacAddress ()
    {
        return m_mac;
    }
    /**
     * @return the m_expiredTime
     */
    public long getExpiredTime ()
    {
        return m_expiredTime;
    }
    /**
     * Check the time expired or not.
     * @return {Boolean}
     */
    public boolean isExpired ()
    {
        // An entry whose expiry equals the current millisecond is not yet expired.
        return m_expiredTime < System.currentTimeMillis ();
    }
    
}
