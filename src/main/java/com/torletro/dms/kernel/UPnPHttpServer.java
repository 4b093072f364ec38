/*
 * Runs the HTTP server for the DMSEngine and passes each incoming request on to that engine.
 * startHttpServer binds the server to the first host address and registers this object as its
 * request listener. httpRequestRecieved then checks the status string set through setDMSStatus and
 * sends GET and HEAD requests to streaming, POST SOAP actions to the SOAP handler, and SUBSCRIBE
 * or UNSUBSCRIBE requests to the subscription handler. stopHttpServer closes the server, resets
 * the engine and clears both references.
 */
package com.torletro.dms.kernel;

import com.torletro.dms.spark.http.HTTPRequest;
import com.torletro.dms.spark.http.HTTPRequestListener;
import com.torletro.dms.spark.http.HTTPServer;
import com.torletro.dms.spark.upnp.event.SubscriptionRequest;
import com.torletro.dms.spark.utilities.HostInterface;
import com.torletro.dms.spark.utilities.Logger;

import java.io.IOException;

class UPnPHttpServer implements HTTPRequestListener
{
    private static final String TAG = "UPnPHttpServer";
    /**
     * The field is static, so constructing another instance replaces the engine that every
     * instance forwards to.
     */
    private static DMSEngine m_DMSEngine = null;
    private HTTPServer m_httpServer = new HTTPServer();
    /**
     * The status starts as "Stopped", so only local play-to requests are served until
     * setDMSStatus("Started") is called.
     */
    private String m_DMSStatus = "Stopped";
    
    public final int StartHTTPServerOK = 1;
    public final int StartHTTPServerFail = -1;
    public final int StartHTTPServerNoNetwork = 0;
    
    public UPnPHttpServer(DMSEngine DMSEngine) {
        m_DMSEngine = DMSEngine;
    }
    
    public void setDMSStatus(String DMSStatus) {
        m_DMSStatus = DMSStatus;
    }
    
    public int startHttpServer() {
        // The starting value 0 equals StartHTTPServerNoNetwork, so the no-interface path returns 0
        // without assigning it.
        int iResponseStatus = 0;

        try {
            if(HostInterface.getNHostAddresses() == 0) {
                Logger.debug(TAG, "[startHttpServer] No available network interface!");
            } else {
                String strAddress = HostInterface.getHostAddress(0);
                // Only the first of the host addresses is used, even when several exist.
                m_httpServer.open(strAddress, 0);
                // The listener is added before start(), so requests are routed to this object once
                // the server is running.
                m_httpServer.addRequestListener(this);
                m_httpServer.start();
                iResponseStatus = StartHTTPServerOK;
            }
        } catch(Exception ex) {
            Logger.debug(TAG, "[startHttpServer] exception: " + ex.getMessage());
            // A failure in open, addRequestListener or start ends up here and returns -1.
            iResponseStatus = StartHTTPServerFail;
        }
        
        return iResponseStatus;
    }
    
    public void stopHttpServer() throws IOException {
        if (m_httpServer != null) {
            // The server is closed before the engine is reset.
            m_httpServer.close();
            m_httpServer = null;
        }
        if (m_DMSEngine != null) {
            m_DMSEngine.reset();
            m_DMSEngine = null;
        }
    }
    
    public boolean isOpend() {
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
        // Any status other than exactly "Started" limits service to GET or HEAD requests carrying
        // the local play-to key (lpt). Everything else gets a 500 response.
        if (!m_DMSStatus.equals("Started")) {
            boolean bIsLocalPlayToRequest = false;
            if (httpReq.isGetRequest() || httpReq.isHeadRequest()) { 
                if (httpReq.getParameterValue("lpt").equals(ContentDirectory.LocalPlayToKey)) {
                    bIsLocalPlayToRequest = true;
                }
            }
            if (!bIsLocalPlayToRequest) {
                httpReq.returnInternalServerError("DMS status is stopped, only accept LocalPlayTo URI.");
                return;
            }
        }
        // GET and HEAD share one handler; any other method gets a 400 response.
        if (httpReq.isGetRequest() || httpReq.isHeadRequest()) 
            httpGetRequestRecieved(httpReq);
        else if (httpReq.isPostRequest()) 
            httpPostRequestRecieved(httpReq);
        else if (httpReq.isSubscribeRequest() || httpReq.isUnsubscribeRequest()) {
            // The raw request is wrapped so the engine receives subscription-specific accessors.
            SubscriptionRequest subReq = new SubscriptionRequest(httpReq);
            httpSubscriptionRecieved(subReq);
        } else 
            httpReq.returnBadRequest();
    }
    
    private void httpGetRequestRecieved(HTTPRequest httpReq) {
        String uri = httpReq.getURI();
        if (uri == null)
            httpReq.returnBadRequest();
        else if (uri.length() == 0)
            httpReq.returnBadRequest();
        else {
        	// Once stopHttpServer has cleared the engine, a request with a non-empty URI gets no
        	// response from this method.
        	if (m_DMSEngine != null) {
        		m_DMSEngine.streamingRequestRecieved(httpReq);
        	}
        }
    }
    
    public void httpPostRequestRecieved(HTTPRequest httpReq) {
        // A POST request without a SOAP action is rejected with a 400 response.
        if (httpReq.isSOAPAction()) {
        	if (m_DMSEngine != null) {
        		m_DMSEngine.soapActionRecieved(httpReq);
        	}
        } else
            httpReq.returnBadRequest();
    }
    
    public void httpSubscriptionRecieved(SubscriptionRequest subReq) {
    	// The request is forwarded only while an engine is set; otherwise this method sends no
    	// response.
    	if (m_DMSEngine != null) {
    		m_DMSEngine.upnpSubscriptionRecieved(subReq);
    	}
    }
}
