// Stand-in for the Fuse ad SDK's analytics event, as FuseAPI.registerEvent records it.
package com.fusepowered.util;

import java.util.HashMap;

public class FuseEvent {
    private final String text;

    public FuseEvent(String name, String param, String value, HashMap<String, Number> extra) {
        text = "event " + name + " " + param + "=" + value + " " + extra;
    }

    @Override
    public String toString() {
        return text;
    }
}
