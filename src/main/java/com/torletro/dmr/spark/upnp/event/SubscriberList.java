package com.torletro.dmr.spark.upnp.event;

import java.util.Vector;

public class SubscriberList extends Vector<Subscriber> {

    public SubscriberList() {
    }

    public Subscriber getSubscriber(int index) {
        return get(index);
    }
}
