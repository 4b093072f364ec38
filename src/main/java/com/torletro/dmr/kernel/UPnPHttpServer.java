/*
 * Runs the HTTP side of the renderer: startHttpServer opens an HTTPServer on the first host
 * address, registers this object as its request listener and starts it. Incoming requests are
 * routed by method. GET and HEAD are answered with description or URI files loaded from the
 * engine, SOAP POSTs and SUBSCRIBE or UNSUBSCRIBE requests go to the engine, and anything else
 * gets a bad request. The engine reference is static, so all instances share it, and
 * stopHttpServer closes the server and resets and clears that shared engine.
 */
package com.torletro.dmr.kernel;

import com.torletro.dmr.spark.http.HTTPRequest;
import com.torletro.dmr.spark.http.HTTPRequestListener;
import com.torletro.dmr.spark.http.HTTPResponse;
import com.torletro.dmr.spark.http.HTTPServer;
import com.torletro.dmr.spark.upnp.event.SubscriptionRequest;
import com.torletro.dmr.spark.utilities.HostInterface;
import com.torletro.dmr.spark.utilities.Logger;
import com.torletro.huf.IHufJS;

import java.io.IOException;

/************************************************************************/
/*	class UPnPHttpServer*/
/************************************************************************/
class UPnPHttpServer implements HTTPRequestListener
{
	private static final String TAG = "UPnPHttpServer";
	private IHufJS m_HufJS = null;
	
	private HTTPServer		m_httpServer		= new HTTPServer();
	/**
	 * Static: the one-argument constructor keeps whatever engine was last set, and stopHttpServer
	 * on any instance clears it for all of them.
	 */
	private static DMREngine		m_DMREngine			= null;
	
	/**
	 * Return codes of startHttpServer; iRet starts at 0, which equals the no-network value.
	 */
	public final int StartHTTPServerOK = 1;
	public final int StartHTTPServerFail = -1;
	public final int StartHTTPServerNoNetwork = 0;
	
	public UPnPHttpServer(IHufJS hufJS) {
		m_HufJS = hufJS;
	}
	
	public UPnPHttpServer(IHufJS hufJS, DMREngine dmr) {
		m_HufJS = hufJS;
		m_DMREngine = dmr;
	}
	
	public int startHttpServer() {
		int iRet = 0;
		// Any exception is reported as StartHTTPServerFail, including the NullPointerException
		// raised when this runs after stopHttpServer has set m_httpServer to null.
		try {
			if (HostInterface.getNHostAddresses() == 0) {
				Logger.debug(TAG, "[startHttpServer] No available network interface!");
				iRet = StartHTTPServerNoNetwork;
			}
			else {
				// Only the first host address is used, even when several interfaces exist.
				String strAddress = HostInterface.getHostAddress(0);
				m_httpServer.open(strAddress, 0);
				m_httpServer.addRequestListener(this);
		        m_httpServer.start();
		        iRet = StartHTTPServerOK;
			}
		} catch (Exception e) {
			Logger.debug(TAG, "[startHttpServer] exception: " + e.getMessage());
			iRet = StartHTTPServerFail;
		}
		
		return iRet;
	}
	
	public void stopHttpServer() throws IOException {
		if (m_httpServer != null) {
			m_httpServer.close();
			m_httpServer = null;
		}
		// After this reset, GET, POST and subscription requests on any instance get a bad request
		// until a new engine is supplied.
		if (m_DMREngine != null) {
			m_DMREngine.reset();
			m_DMREngine = null;
		}
	}
	
	/**
	 * This and the two accessors below dereference m_httpServer without a check, so they are valid
	 * only before stopHttpServer.
	 */
	public boolean isOpened() {
		return m_httpServer.isOpened();
	}
	
	public String getHostAddress() {
		return m_httpServer.getBindAddress();
	}
	
	public String getBindPort() {
		return Integer.toString(m_httpServer.getBindPort());
	}
	
	@Override
	public void httpRequestRecieved(HTTPRequest httpReq) {
		// HEAD takes the same path as GET.
		if (httpReq.isGetRequest() == true || httpReq.isHeadRequest() == true)
			httpGetRequestRecieved(httpReq);
		else if (httpReq.isPostRequest() == true)
			httpPostRequestRecieved(httpReq);
		else if (httpReq.isSubscribeRequest() == true || httpReq.isUnsubscribeRequest() == true) {
			SubscriptionRequest subReq = new SubscriptionRequest(httpReq);
			httpSubscriptionRecieved(subReq);
		}
		else
			httpReq.returnBadRequest();
	}
	
	private void httpGetRequestRecieved(HTTPRequest httpReq) {
		String uri = httpReq.getURI();
		Logger.debug(TAG, "[httpGetRequestRecieved] uri = " + uri);
		
		if (uri == null) {
			httpReq.returnBadRequest();
			return;
		}
		
		// Starting empty lets a missing engine and an unknown URI both fall through to the single
		// bad-request check below.
		byte[] fileByte = new byte[0];
				
		if (m_DMREngine != null) {
			if (m_DMREngine.isDeviceDescriptionURI(uri)) {
				fileByte = m_DMREngine.loadDeviceDescription();
			}
			else {
				fileByte = m_DMREngine.loadURIFile(uri);
			}
		}
		
		if (fileByte.length == 0) {
			httpReq.returnBadRequest();
			return;
		}
		
		HTTPResponse httpRes = new HTTPResponse();
		// Every served file is labelled as UTF-8 XML, whatever the URI.
		httpRes.setContentType("text/xml; charset=\"utf-8\"");
		httpRes.setStatusCode(200);
		httpRes.setContent(fileByte);
		
		if (httpReq.post(httpRes) == false) {
			Logger.debug(TAG, "[httpGetRequestRecieved] Send response error!");
		}
	}
	
	private void httpPostRequestRecieved(HTTPRequest httpReq) {
		// A POST without a SOAP action is rejected before the engine is consulted.
		if (httpReq.isSOAPAction() == false) {
			httpReq.returnBadRequest();
			return;
		}
		
		// Without an engine, a valid SOAP POST is answered with 400.
		if (m_DMREngine != null) {
			m_DMREngine.soapActionRecieved(httpReq);	
		}
		else {
			httpReq.returnBadRequest();
		}
	}
	
	private void httpSubscriptionRecieved(SubscriptionRequest subReq) {
		if (m_DMREngine != null)
			m_DMREngine.upnpSubscriptionRecieved(subReq);
		else
			subReq.returnBadRequest();
	}
}
