// Stand-in for the Fuse ad SDK's error type: the login errors the FuseSDK stand-in reports.
package com.fusepowered;

public enum FuseError {
    INVALID_KEY, NOT_CONNECTED
}
