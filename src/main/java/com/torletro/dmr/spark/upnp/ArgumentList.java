package com.torletro.dmr.spark.upnp;

import java.util.Vector;

/**
 * Arguments in order. Services find their actions by this exact class.
 */
public class ArgumentList extends Vector<Argument> {

    public ArgumentList() {
    }

    public Argument getArgument(int index) {
        return get(index);
    }

    /** The first argument of that name, or null. */
    public Argument getArgument(String name) {
        for (int i = 0; i < size(); i++)
            if (get(i).getName().equals(name))
                return get(i);
        return null;
    }

    public void addArgument(Argument arg) {
        add(arg);
    }

    public void addArgument(String name, String value) {
        add(new Argument(name, value));
    }
}
