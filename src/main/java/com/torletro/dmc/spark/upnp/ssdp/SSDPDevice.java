/*
 * Advertises one device and its services over SSDP on a shared SSDPMUSocket. The constructor
 * registers a handler for M-SEARCH requests; start launches a thread that multicasts ssdp:alive
 * NOTIFY messages for the root device and each service every maxAge seconds, and stop ends that
 * thread, which then sends ssdp:byebye. Search requests are answered by unicast after a random
 * delay. The services list is shared by callers, the advertiser thread and the socket's receive
 * thread, and every access to it is guarded by synchronizing on the list. Each LOCATION URL is
 * rebuilt with the socket's current local address as its host.
 */
package com.torletro.dmc.spark.upnp.ssdp;

import com.torletro.dmc.spark.utilities.Logger;
import com.torletro.dms.spark.utilities.MiscUtils;

import java.util.ArrayList;

public class SSDPDevice implements Runnable {
    private final static String TARGET_HOST = "239.255.255.250" + ":" + 1900;
    private final static String TAG = "SSDPDevice";
    private SSDPMUSocket mSocket = null;
    private final MSearchResponseHandler mMSearchResponseHandler = new MSearchResponseHandler();
    private String mDeviceUuid = null;
    private String descriptionUrlProto = null;
    private String descriptionUrlPostString = null;
    /**
     * The value is used both as the advertised max-age and as the re-announce interval in seconds.
     */
    private int mMaxAge = 1800;
    private String mServerString = null;
    private ArrayList<String> mServices = new ArrayList<String>();
    /**
     * The advertiser keeps looping only while this field still points to its own thread, so
     * clearing or replacing the field ends the loop.
     */
    private volatile Thread mAdvertisementThread = null;

    private class MSearchResponseHandler implements ISSDPRequestHandler {
        @Override
        public void handleRequest(SSDPRequest request, String remoteAddress,
                int remotePort) {
            String st = request.getParam("ST");
            if (st == null) {
                return;
            }
            int mx;
            try {
                // An MX that does not parse as a decimal integer ends handling with a warning and
                // no reply.
                mx = Integer.valueOf(request.getParam("MX"));
            } catch (NumberFormatException e) {
                Logger.warning(TAG, e);
                return;
            }
            // MX is clamped to the range 1 to 5.
            if (mx > 5) mx = 5;
            else if (mx < 1) mx = 1;
            // mx << 10 is mx * 1024 ms; for example, MX 3 gives a delay picked between 0 and 3072
            // ms.
            int wait = MiscUtils.getRandomNumber(0, mx << 10);
            
            try {
                // This sleep runs on the socket's receive thread, which reads no further packets
                // until the delay ends. An interrupted sleep still sends the reply.
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Logger.warning(TAG, e);
            }

            SSDPDevice.this.responseMSearch(st, remoteAddress, remotePort);
        }
    }
    public SSDPDevice(SSDPMUSocket socket, String deviceUuid, String rootDescriptionUrl, int maxAge, String server) {
        mSocket = socket;
        mDeviceUuid = deviceUuid;
        setDescriptionUrl(rootDescriptionUrl);
        mMaxAge = maxAge;
        mServerString = server;
        mSocket.addSSDPRequestHandler("M-SEARCH * HTTP/1.1", mMSearchResponseHandler);
    }
    public String getUuid() {
        return mDeviceUuid;
    }
    private void setDescriptionUrl(String descriptionUrl) {
        int pos = descriptionUrl.indexOf("://") + 3;
        descriptionUrlProto = descriptionUrl.substring(0, pos);
        int pos2 = descriptionUrl.indexOf(':', pos);
        if (pos2 < 0) pos2 = descriptionUrl.indexOf('/', pos);
        if (pos2 < 0) pos2 = descriptionUrl.length();
        descriptionUrlPostString = descriptionUrl.substring(pos2);
    }
    private String getDescriptionUrl(String localAddress) {
        return descriptionUrlProto + localAddress + descriptionUrlPostString;
    }
    @Override
    protected void finalize() {
        mSocket.removeSSDPRequestHandler("M-SEARCH * HTTP/1.1", mMSearchResponseHandler);
    }
    @Override
    public void run() {
        Thread thisThread = Thread.currentThread();
        while (thisThread == mAdvertisementThread) {
            try {
                this.announce("ssdp:alive");
            } catch (SSDPException e1) {
                Logger.warning(TAG, e1);
            }
            try {
                // stop's interrupt wakes this sleep, so the loop check runs at once instead of
                // after a full maxAge.
                Thread.sleep(1000 * mMaxAge);
            } catch (InterruptedException e) {
                Logger.warning(TAG, e);
            }
        }
        // A byebye is sent once the loop exits, whether stop cleared the field or a second start
        // replaced it.
        try {
            this.announce("ssdp:byebye");
        } catch (SSDPException e) {
            Logger.warning(TAG, e);
        }
    }
    public void start() {
        StringBuffer szAdvertisementThreadName = new StringBuffer("SSDP Device Advertiser/");
        String localAddress = mSocket.getLocalAddress();
        if (localAddress!=null && localAddress.length() > 0) {
            szAdvertisementThreadName.append(mSocket.getLocalAddress()).append(':');
            szAdvertisementThreadName.append(mSocket.getLocalPort()).append(" -> ");
            szAdvertisementThreadName.append(mSocket.getMulticastGroup());            
        }
        // Calling start again replaces the field, so the earlier thread leaves its loop on its
        // next check and sends its own byebye.
        mAdvertisementThread = new Thread(this,szAdvertisementThreadName.toString());
        mAdvertisementThread.start();
    }
    public void stop() {
        Thread advertiser = mAdvertisementThread;
        if (advertiser!=null) {
            // The field is cleared before the interrupt, so the woken loop sees that it no longer
            // matches and exits.
            mAdvertisementThread = null;
            advertiser.interrupt();
            try {
                // Joining waits until the byebye has been sent before the socket is stopped. If
                // the caller is interrupted while waiting, its interrupt flag is set again.
                advertiser.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The device stops and drops the socket, which also ends dispatch for any other handlers
        // on it. A second stop finds both fields null and does nothing.
        if (mSocket!=null) {
            mSocket.stop();
            mSocket = null;            
        }
    }
    public void addService(String nt) {
        synchronized (mServices) {
            // Duplicates are kept in the list, and removeService removes only the first match.
            mServices.add(nt);
        }
        try {
            // The new service is announced at once instead of waiting for the next advertiser
            // cycle.
            mSocket.msend("239.255.255.250",1900,getAnnounceString(nt,"ssdp:alive"));
        } catch (SSDPException e) {
            e.printStackTrace();
        }
    }
    public void removeService(String nt) {
        synchronized (mServices) {
            mServices.remove(nt);
        }
        try {
            mSocket.msend("239.255.255.250",1900,getAnnounceString(nt,"ssdp:byebye"));
        } catch (SSDPException e) {
            e.printStackTrace();
        }
    }

    private void announce(String nts) throws SSDPException {
        String[] data;
        synchronized (mServices) {
            // The messages are built under the lock and sent after it is released, with the root
            // device first and then each service in list order.
            data = new String[mServices.size()+1];
            int index=0;
            data[index++] = getAnnounceString("upnp:rootdevice", nts);
            for (int i=0;i<mServices.size();i++) {
                data[index++] = getAnnounceString(mServices.get(i).toString(),nts);
            }
        }
        for (int i=0;i<data.length;i++) {
            if (data[i]!=null) {
                mSocket.msend("239.255.255.250", 1900, data[i]);                    
            }
        }

    }

    private String getAnnounceString(String nt, String nts) throws SSDPException {
        SSDPRequest rootDeviceNotify = new SSDPRequest();
        rootDeviceNotify.setStatusLine("NOTIFY * HTTP/1.1");
        rootDeviceNotify.setParam("HOST","239.255.255.250" + ":" + 1900);
        rootDeviceNotify.setParam("CACHE-CONTROL", "max-age=" + mMaxAge);
        rootDeviceNotify.setParam("LOCATION", getDescriptionUrl(getCurrentHostAddress()));
        rootDeviceNotify.setParam("NT", nt);
        rootDeviceNotify.setParam("NTS", nts);
        // The USN joins the uuid and the type, for example "uuid:abc::upnp:rootdevice", which is
        // the form the control point splits at "::".
        rootDeviceNotify.setParam("USN", mDeviceUuid + "::" + nt);
        return rootDeviceNotify.getData();
    }

    private void responseMSearch(String ST, String remoteAddress, int remotePort) {
        synchronized (mServices) {
            // For "ssdp:all", one reply is sent for the root device and one for each service; any
            // other ST gets at most one reply. The lock is held while the replies are sent.
            if (ST.equals("ssdp:all")) {
                _responseMSearch("upnp:rootdevice",remoteAddress, remotePort);
                for (int i=0;i<mServices.size();i++) {
                    _responseMSearch(mServices.get(i).toString(),remoteAddress, remotePort);
                }
            } else {
                _responseMSearch(ST,remoteAddress, remotePort);
            }
        }
    }
    private void _responseMSearch(String ST, String remoteAddress, int remotePort) {
        // Only the root device type or a registered service is answered; any other ST gets no
        // reply.
        if ((ST.equals("upnp:rootdevice")) || (mServices.contains(ST))) {
            try {
                SSDPMSearchResponse resp = new SSDPMSearchResponse(ST, mDeviceUuid, getDescriptionUrl(getCurrentHostAddress()), mMaxAge, mServerString, "");
                mSocket.send(remoteAddress, remotePort, resp.getData());
            } catch (SSDPException e) {
                e.printStackTrace();
            }
        }        
    }
    
    private String getCurrentHostAddress() {
        return mSocket.getLocalAddress().toString();
    }
}
