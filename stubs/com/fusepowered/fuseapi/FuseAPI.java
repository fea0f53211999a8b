// Stand-in for the Fuse ad SDK's older API entry point: event registration only.
package com.fusepowered.fuseapi;

import com.fusepowered.FuseSDK;
import com.fusepowered.util.FuseEvent;

import java.util.HashMap;

public class FuseAPI {
    /** Returns the event recorded, or null when no session is on. */
    public static FuseEvent registerEvent(String event, String param, String value, HashMap<String, Number> extraInfo) {
        FuseEvent e = new FuseEvent(event, param, value, extraInfo);
        return FuseSDK.record(e) ? e : null;
    }
}
