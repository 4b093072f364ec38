package com.torletro.dmc.kernel;

/**
 * Receives SSDP events as raw packet text. alive, update and depart follow an advertisement from
 * first sight to expiry, while response reports replies to an active discovery.
 */
public interface ISSDPPacketRspCallback {

	/**
	 * This callback should inform the caller that a new live packet is received.
	 * @param notifyString
	 * 	A string of SSDP NOTIFY packet information.
	 */
	public void alive(String notifyString);
	
	/**
	 * This callback should inform the caller that a existed live packet is updated.
	 * @param notifyString
	 * 	A string of SSDP NOTIFY packet information.
	 */
	public void update(String notifyString);
	
	/**
	 * This callback should inform the caller that a live packet expire.
	 * @param notifyString
	 * 	A string of SSDP NOTIFY packet information.
	 */
	public void depart(String notifyString);
	
	/**
	 * This callback should inform the caller that an active discover device message is received.
	 * @param notifyString
	 * 	A string of SSDP NOTIFY packet information.
	 */
	public void response(String notifyString);
	
}
