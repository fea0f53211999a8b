// Stand-in for the Offers SDK's listener interface.
package com.chillingo.liboffers;

public interface OfferSessionListener {
    void pauseDrawing();

    void restartDrawing();

    void offersReleased();

    void offersClosed();
}
