// Stand-in for the Fuse ad SDK's virtual goods offer (only passed through the listener).
package com.fusepowered;

public class VGOfferInfo {
}
