/*
 * Discovers SSDP devices over a shared SSDPMUSocket. The constructor registers two handlers on
 * that socket, one for NOTIFY messages and one for "HTTP/1.1 200 OK" search replies, and then
 * multicasts an M-SEARCH. Both handlers split the USN at "::" into a uuid and a type, check the
 * type against the NT or ST header, read max-age from CACHE-CONTROL, and report the result to the
 * callback as alive, update or depart. A separate static helper does a one-shot ContentDirectory
 * search on its own datagram socket and returns the raw reply text.
 */
package com.torletro.dmc.spark.upnp.ssdp;

import com.torletro.dmc.spark.utilities.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SSDPControlPoint {
    private SSDPMUSocket mSocket=null;
    private ISSDPDeviceUpdateCallback mDeviceUpdateCallback=null;
    private final static String TAG = "SSDPControlPoint";
    /**
     * One handler instance is kept per control point, so that finalize can remove exactly these
     * objects and leave alone any handler registered later for the same status line.
     */
    private final NotifyHandler mNotifyHandler = new NotifyHandler();
    private final SearchResponseHandler mSearchResponseHandler = new SearchResponseHandler();

    public SSDPControlPoint(SSDPMUSocket muSocket, String st, String mSearchMX, ISSDPDeviceUpdateCallback callback) throws SSDPException{
        mSocket = muSocket;
        // A null callback is replaced by a no-op implementation, so the handlers never need to
        // check for null.
        mDeviceUpdateCallback = (callback == null) ? new DummySSDPDeviceUpdateCallback() : callback;
        // The socket keeps one handler per upper-cased status line, so this replaces any handler
        // already registered for NOTIFY or 200 OK on the same socket.
        mSocket.addSSDPRequestHandler("NOTIFY * HTTP/1.1", mNotifyHandler);
        mSocket.addSSDPRequestHandler("HTTP/1.1 200 OK", mSearchResponseHandler);
        // The handlers are registered before the search goes out, so any reply the socket
        // dispatches finds them in place.
        initMsearch(st, mSearchMX);
    }
    @Override
    protected void finalize() throws Throwable {
        // Only this instance's own handlers go; a later instance's on the same lines stay.
        mSocket.removeSSDPRequestHandler("NOTIFY * HTTP/1.1", mNotifyHandler);
        mSocket.removeSSDPRequestHandler("HTTP/1.1 200 OK", mSearchResponseHandler);
        super.finalize();
    }
    private class DummySSDPDeviceUpdateCallback implements ISSDPDeviceUpdateCallback {
        @Override
        public void alive(String uuid, String nt, String descriptionUrl,
                int maxAge, String serverString) {
        }
        @Override
        public void depart(String uuid, String nt) {
        }
        @Override
        public void update(String uuid, String nt, String descriptionUrl,
                int maxAge, String serverString) {
        }
    }
    private class NotifyHandler implements ISSDPRequestHandler {
        @Override
        public void handleRequest(SSDPRequest request, String remoteAddress,
                int remotePort) {
            String nts = request.getParam("NTS");
            Logger.debug(TAG, "receive request from "
                    + remoteAddress + ":"
                    + remotePort
                    + " - nts=" + nts);
            // Alive and update messages share one parser; the boolean only chooses which callback
            // receives the result.
            if ("ssdp:alive".equals(nts)) {
                doAliveUpdateNotification(true, request);
            } else if ("ssdp:update".equals(nts)) {
                doAliveUpdateNotification(false, request);
            } else if ("ssdp:byebye".equals(nts)) {
                // A byebye needs only HOST, NT and USN, because departure reports carry no
                // location or max-age.
                if (request.hasParam("HOST")
                        && request.hasParam("NT")
                        && request.hasParam("USN")) {
                    String usn = request.getParam("USN");
                    // The USN is split at its first "::". For example, "uuid:abc::upnp:rootdevice"
                    // gives uuid "uuid:abc" and nt "upnp:rootdevice". A USN with no "::" (index
                    // -1) or one that starts with it (index 0) is ignored.
                    int pos = usn.indexOf("::");
                    if (pos > 0) {
                        String uuid = usn.substring(0, pos);
                        String nt = usn.substring(pos + 2);
                        // The type taken from the USN must equal the NT header exactly, including
                        // case; otherwise the message is dropped.
                        if (!nt.equals(request.getParam("NT")))
                            return;
                        mDeviceUpdateCallback.depart(uuid, nt);
                    }
                }
            }
        }
        private void doAliveUpdateNotification(boolean alive, SSDPRequest request) {
            // All six headers must be present; if any one is missing, the message is dropped
            // without a callback.
            if (request.hasParam("CACHE-CONTROL")
                    && request.hasParam("HOST")
                    && request.hasParam("LOCATION")
                    && request.hasParam("NT")
                    && request.hasParam("USN")
                    && request.hasParam("SERVER")) {
                String usn = request.getParam("USN");
                int pos = usn.indexOf("::");
                if (pos > 0) {
                    String uuid = usn.substring(0, pos);
                    String nt = usn.substring(pos + 2);
                    if (!nt.equals(request.getParam("NT")))
                        return;
                    // Any Throwable thrown here is swallowed, so a value such as "max-age=abc"
                    // makes parseMaxAge throw NumberFormatException and no callback fires.
                    try {
                        String cc = request.getParam("CACHE-CONTROL");
                        // max-age is read from the max-age directive, e.g. "max-age=1800" gives 1800;
                        // spaces and other directives around it are allowed.
                        pos = cc.indexOf("=");
                        // A CACHE-CONTROL with no '=', or one that starts with '=', is skipped
                        // without a callback.
                        if (pos > 0) {
                            int max_age = parseMaxAge(cc);
                            if (alive) {
                                mDeviceUpdateCallback.alive(uuid, nt, request.getParam("LOCATION"), max_age, request.getParam("SERVER"));
                            } else {
                                mDeviceUpdateCallback.update(uuid, nt, request.getParam("LOCATION"), max_age, request.getParam("SERVER"));
                            }
                        }
                    } catch (Throwable exception) { }
                }
            }
        }
    }

    /**
     * Handles unicast M-SEARCH replies. It requires EXT instead of HOST, checks the USN type
     * against ST, and always reports the device through alive.
     */
    private class SearchResponseHandler implements ISSDPRequestHandler {
        @Override
        public void handleRequest(SSDPRequest request, String remoteAddress,
                int remotePort) {
            Logger.debug(TAG,request.getData());
            if (request.hasParam("CACHE-CONTROL")
                    && request.hasParam("EXT")
                    && request.hasParam("LOCATION")
                    && request.hasParam("ST")
                    && request.hasParam("USN")
                    && request.hasParam("SERVER")) {
                String usn = request.getParam("USN");
                int pos = usn.indexOf("::");
                if (pos > 0) {
                    String uuid = usn.substring(0, pos);
                    String st = usn.substring(pos + 2);
                    if (!st.equals(request.getParam("ST")))
                        return;
                    try {
                        String cc = request.getParam("CACHE-CONTROL");
                        pos = cc.indexOf("=");
                        if (pos > 0) {
                            int max_age = parseMaxAge(cc);
                            mDeviceUpdateCallback.alive(uuid, st, request.getParam("LOCATION"), max_age, request.getParam("SERVER"));
                        }
                    } catch (Throwable exception) { }
                }
            }
        }
    }

    /**
     * Splits the header on commas and parses the trimmed value of the first directive whose name
     * is "max-age", ignoring case. For example, "no-cache, max-age = 900" gives 900. If no
     * directive has that name, the text after the first '=' is parsed, so "s-maxage=60" gives 60.
     * Text that is not a number throws NumberFormatException to the caller.
     */
    private static int parseMaxAge(String cc) {
        for (String directive : cc.split(",")) {
            int eq = directive.indexOf('=');
            if (eq > 0 && directive.substring(0, eq).trim().equalsIgnoreCase("max-age")) {
                return Integer.parseInt(directive.substring(eq + 1).trim());
            }
        }
        return Integer.parseInt(cc.substring(cc.indexOf('=') + 1).trim());
    }

    /**
     * Builds the M-SEARCH with HOST, ST, MX and a quoted MAN value. A failing setParam is only
     * printed, and the request is still sent with the headers set before the failure.
     */
    private void initMsearch(String st, String mSearchMX){
        SSDPRequest requestMSearch = new SSDPRequest();
        requestMSearch.setStatusLine("M-SEARCH * HTTP/1.1");
        try {
            requestMSearch.setParam("HOST", "239.255.255.250" + ":" + 1900);
            requestMSearch.setParam("ST", st);
            requestMSearch.setParam("MX", mSearchMX);
            requestMSearch.setParam("MAN", "\"ssdp:discover\"");
        } catch (SSDPException e) {
            e.printStackTrace();
        }
        String data = requestMSearch.getData();
        Logger.debug(TAG, data);
        mSocket.msend("239.255.255.250", 1900, data);
    }

    // Sends one ContentDirectory M-SEARCH and returns the first reply, or null on error/timeout.
    public static String getMsearchResult() {
        final String MEDIASERVER_FIND = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: 239.255.255.250:1900\r\n"
                + "ST:urn:schemas-upnp-org:service:ContentDirectory:1\r\n"
                + "MAN:\"ssdp:discover\"\r\n"
                + "MX:3\r\n\r\n";

        DatagramSocket dgSocket = null;
        try {
            // An unbound socket gets an ephemeral port, and search replies come back to that port.
            dgSocket = new DatagramSocket();
            byte[] data = MEDIASERVER_FIND.getBytes();
            // Replies longer than 1024 bytes are cut to the buffer size by the datagram receive.
            byte[] respData = new byte[1024]; 
            
            InetAddress group = InetAddress.getByName("239.255.255.250");
            DatagramPacket pkt = new DatagramPacket(data, data.length, group, 1900);
            // The address and port given here are overwritten by receive; only the buffer matters.
            DatagramPacket receivePacket = new DatagramPacket(respData, respData.length, group, 1900);
            
            dgSocket.send(pkt);
            // With a 3000 ms timeout, receive throws SocketTimeoutException, which is an
            // IOException, so a search with no reply returns null. Only the first reply is read.
            dgSocket.setSoTimeout(3000);
            dgSocket.receive(receivePacket);
            
            return new String(respData, 0, receivePacket.getLength());
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            // The finally block runs on every path, including the successful return, so the socket
            // is closed in all cases.
            if (dgSocket != null) {
                dgSocket.close();
            }
        }
        return null;
    }
}
