package com.torletro.dmc.kernel;

import com.torletro.huf.IHufJS;

/**
 * The control point: the discovery of servers and renderers (with the callback server for their
 * events) and the HTTP requests the page sends to them.
 */
public class UPnPDMC {
	public UPnPHttpRequest mUPnPRequest = null;
	public UPnPDiscovery mUPnPDiscovery = null;

	public UPnPDMC(IHufJS hufJS) {
		mUPnPRequest = new UPnPHttpRequest(hufJS);
		mUPnPDiscovery = new UPnPDiscovery(hufJS);
		// The wrapper reads the callback server once, when it is built; discovery starts it later.
		mUPnPDiscovery.m_HttpServer = new UPnPHttpServer(hufJS);
	}
}
