package com.torletro.dmr.spark.upnp.event;

import java.net.URL;

/**
 * A GENA subscriber: where its events go, its SID, its timeout (-1 for none) and the count of
 * events sent, which is the SEQ of the next one.
 */
public class Subscriber {

    private String sid = "";
    private String deliveryHost = "";
    private String deliveryPath = "/";
    private int deliveryPort = 80;
    private long timeOut = -1;
    private long subscriptionTime = System.currentTimeMillis();
    private long notifyCount = 0;

    public Subscriber() {
    }

    public void setSID(String sid) {
        this.sid = sid;
    }

    public String getSID() {
        return sid;
    }

    public void setDeliveryURL(String url) {
        try {
            URL u = new URL(url);
            deliveryHost = u.getHost();
            deliveryPort = (u.getPort() == -1) ? u.getDefaultPort() : u.getPort();
            deliveryPath = (u.getFile().length() == 0) ? "/" : u.getFile();
        } catch (Exception e) {
            deliveryHost = "";
        }
    }

    public String getDeliveryHost() {
        return deliveryHost;
    }

    public int getDeliveryPort() {
        return deliveryPort;
    }

    public String getDeliveryPath() {
        return deliveryPath;
    }

    /** Seconds; -1 never expires. */
    public void setTimeOut(long seconds) {
        timeOut = seconds;
    }

    public void renew() {
        subscriptionTime = System.currentTimeMillis();
    }

    public boolean isExpired() {
        return timeOut >= 0 && System.currentTimeMillis() > subscriptionTime + timeOut * 1000;
    }

    public long getNotifyCount() {
        return notifyCount;
    }

    public void incrementNotifyCount() {
        // SEQ wraps to 1, never back to 0 (UPnP Device Architecture, eventing).
        notifyCount = (notifyCount == 0xFFFFFFFFL) ? 1 : notifyCount + 1;
    }
}
