// Stand-in for the Fuse ad SDK's in-app purchase offer (only passed through the listener).
package com.fusepowered;

public class IAPOfferInfo {
}
