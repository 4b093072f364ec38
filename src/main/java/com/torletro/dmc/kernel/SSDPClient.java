/*
 * Sends SSDP M-SEARCH discovery requests for MediaServer and MediaRenderer devices over one
 * multicast socket, and turns incoming NOTIFY announcements and search replies into flat JSON
 * objects handed to a callback. The first start() creates the socket on the first host address,
 * registers one handler per start line and then sends the searches. Later start() calls only
 * resend the searches and keep the callback from the first call. stop() unregisters the handlers
 * and drops the socket, so the next start() runs the full setup again. Both handlers write their
 * JSON into the one shared StringBuilder.
 */
package com.torletro.dmc.kernel;

import com.torletro.dmc.spark.upnp.ssdp.ISSDPRequestHandler;
import com.torletro.dmc.spark.upnp.ssdp.SSDPException;
import com.torletro.dmc.spark.upnp.ssdp.SSDPMUSocket;
import com.torletro.dmc.spark.upnp.ssdp.SSDPRequest;
import com.torletro.dmc.spark.utilities.HostInterface;
import com.torletro.dmc.spark.utilities.Logger;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SSDPClient {
    private static final String TAG = "SSDPClient";

    private SSDPMUSocket mSocket = null;
    private ISSDPPacketRspCallback mSSDPRspCallback = null;
    /**
     * Shared by every PacketToJSON instance; each toJSON call clears it first and returns a new
     * String built from it.
     */
    private StringBuilder  jsonStr = new StringBuilder(512);

    /**
     * Installed when start() gets a null callback, so the handlers can call mSSDPRspCallback
     * without checking for null.
     */
    private class DummySSDPRspCallback implements ISSDPPacketRspCallback {
        public void alive(String jsonStr) { }
        public void depart(String jsonStr) { }
        public void update(String jsonStr) { }
        public void response(String jsonStr) { }
    }

    /**
     * Gets unicast "HTTP/1.1 200 OK" replies to the M-SEARCH requests and forwards each one
     * without filtering by device type.
     */
    private class PassiveRspHandler extends PacketToJSON implements ISSDPRequestHandler
    {
        public void handleRequest(SSDPRequest request, String remoteAddr, int port)
        {
            mSSDPRspCallback.response(toJSON(request));
        }
    }

    private class NotifyHandler extends PacketToJSON implements ISSDPRequestHandler {
        public void handleRequest(SSDPRequest request, String remoteAddr, int port) {
            // NTS selects which callback fires, so a NOTIFY without it is dropped.
            String lowerNts = request.getParam("NTS");
            if (lowerNts == null) return;

            String usn = request.getParam("USN");
            // The device-type filter applies only when USN is present; a NOTIFY with no USN goes
            // on to the NTS check. For example, a USN ending in
            // "::urn:schemas-upnp-org:device:MediaRenderer:1" passes.
            if (usn != null) {
                if (usn.indexOf("urn:schemas-upnp-org:device:MediaServer:1") == -1 &&
                    usn.indexOf("urn:schemas-upnp-org:device:MediaRenderer:1") == -1)
                {
                    return;
                }
            }
            // The comparison is case-sensitive, and any other NTS value reaches no callback.
            if (lowerNts.equals("ssdp:alive"))
            {
                mSSDPRspCallback.alive(toJSON(request));
            }
            else if (lowerNts.equals("ssdp:update"))
            {
                mSSDPRspCallback.update(toJSON(request));
            }
            else if (lowerNts.equals("ssdp:byebye"))
            {
                mSSDPRspCallback.depart(toJSON(request));
            }

            return;
        }
    }

    class PacketToJSON {
        private final static char cLBrace = '{';
        private final static char cRBrace = '}';
        private final static String sColonQuot = "\":\"";
        private final static String sHtmlQuot = "&quot;";
        private final static String sQuot = "\"";
        private final static String sOpt = "opt";
        private final static char cComma = ',';

        /**
         * Builds {"key":"value",...} with lower-cased header names, in the iteration order of
         * getParams(), and leaves out the OPT header. For example, headers ST: a and OPT: b give
         * {"st":"a"}.
         */
        public String toJSON(SSDPRequest request) {
            Iterator <Map.Entry <String, String>> iterator = request.getParams().entrySet().iterator();
            Map.Entry <String, String> e;
            String headerTmp;
            StringBuilder value = new StringBuilder(); 
            int i = 0;

            jsonStr.setLength(0);
            jsonStr.append(cLBrace);
            while (iterator.hasNext()) {
                value.setLength(0);
                e = iterator.next();
                headerTmp = e.getKey().toLowerCase(Locale.US);
                if (headerTmp.equals(sOpt)) continue;
                // i counts only the pairs already written, so a skipped OPT header never causes a
                // leading comma.
                if (i > 0) jsonStr.append(cComma);

                StringBuilder key = new StringBuilder();

                // Replace every double quote with its HTML entity and escape
                // backslashes and control characters for the JSON string
                appendEscaped(key, headerTmp);
                appendEscaped(value, e.getValue());

                try
                {
                    jsonStr.append(sQuot).append(key).append(sColonQuot).append(value).
                        append(sQuot);
                }catch(ArrayIndexOutOfBoundsException ec)
                {
                    Logger.debug(TAG, "[toJSON] ArrayIndexOutOfBoundsException");
                    ec.printStackTrace();
                }

                i++;
            }
            
            jsonStr.append(cRBrace);
            
            return jsonStr.toString();
        }

        private void appendEscaped(StringBuilder out, String s) {
            // StringBuilder writes a null String as the text null, so a header with a null value
            // comes out as "name":"null".
            if (s == null) {
                out.append(s);
                return;
            }
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                // Quotes become an HTML entity rather than \", so a"b is written as a&quot;b.
                if (c == '"') {
                    out.append(sHtmlQuot);
                } else if (c == '\\') {
                    out.append("\\\\");
                } else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                    out.append(String.format(Locale.US, "\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
        }
    }

    /**
     * Uses only host address index 0. When there is none it returns false and mSocket stays null,
     * so start() only logs.
     */
    private boolean initMUSocket()
    {
        boolean osFound = false;

        int nHostAddrs = HostInterface.getNHostAddresses();
        if (nHostAddrs > 0)
        {
            mSocket = new SSDPMUSocket(HostInterface.getHostAddress(0));
            mSocket.start();
            osFound = true;
        }

        return osFound;
    }

    public void start(String mx, ISSDPPacketRspCallback callback) throws SSDPException
    {
        // A socket that already exists means the handlers and callback are in place, so only the
        // searches are sent again. Each search target is sent twice.
        if (mSocket != null) { // Multicast socket has been created.
            initMsearch("urn:schemas-upnp-org:device:MediaServer:1", mx);
            initMsearch("urn:schemas-upnp-org:device:MediaServer:1", mx);
            initMsearch("urn:schemas-upnp-org:device:MediaRenderer:1", mx);
            initMsearch("urn:schemas-upnp-org:device:MediaRenderer:1", mx);
        }
        else if (initMUSocket())
        {
            // Set before the handlers are registered, so a packet that arrives straight away never
            // meets a null callback.
            mSSDPRspCallback = ((callback == null)? new DummySSDPRspCallback() : callback);

            // Handlers are keyed by the packet's start line; stop() and finalize() remove them
            // with the same strings.
            mSocket.addSSDPRequestHandler("NOTIFY * HTTP/1.1", new NotifyHandler());
            mSocket.addSSDPRequestHandler("HTTP/1.1 200 OK", new PassiveRspHandler());
            
            initMsearch("urn:schemas-upnp-org:device:MediaServer:1", mx);
            initMsearch("urn:schemas-upnp-org:device:MediaServer:1", mx);
            initMsearch("urn:schemas-upnp-org:device:MediaRenderer:1", mx);
            initMsearch("urn:schemas-upnp-org:device:MediaRenderer:1", mx);
        }
        else
        {
            Logger.debug(TAG, "Initial M-Search socket fail!");
        }
    }

    /**
     * Setting mSocket to null makes the next start() create a new socket and take the new
     * callback.
     */
    public void stop()
    {
        if (mSocket != null)
        {
            mSocket.removeSSDPRequestHandler("NOTIFY * HTTP/1.1");
            mSocket.removeSSDPRequestHandler("HTTP/1.1 200 OK");
            mSocket.stop();
            mSocket = null;
        }
    }

    protected void finalize() throws Throwable
    {
        if (mSocket != null) {
            mSocket.removeSSDPRequestHandler("NOTIFY * HTTP/1.1");
            mSocket.removeSSDPRequestHandler("HTTP/1.1 200 OK");
            mSocket.stop();
            mSocket = null;
        }
        super.finalize();
    }

    private void initMsearch(String st, String mx)
    {
        SSDPRequest request = new SSDPRequest();

        request.setStatusLine("M-SEARCH * HTTP/1.1");
        try
        {
            request.setParam("HOST", "239.255.255.250:1900");
            request.setParam("ST", st);
            request.setParam("MX", mx); /* delay response random 1 ~ MX seconds*/
            // SSDP requires the MAN value to include its double quotes.
            request.setParam("MAN", "\"ssdp:discover\"");
        }
        catch (SSDPException e)
        {
            e.printStackTrace();
        }

        String requestData = request.getData();
        mSocket.msend("239.255.255.250", 1900, requestData);
    }
}
