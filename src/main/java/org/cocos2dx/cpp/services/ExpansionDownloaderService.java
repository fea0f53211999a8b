/*
 * Supplies the expansion-file downloader with its licensing public key, salt bytes and the name of
 * the receiver class its alarms target, each returned from a fixed value through the base class's
 * overrides.
 */
package org.cocos2dx.cpp.services;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ExpansionDownloaderService extends DownloaderService {
    private static final String LICENSING_KEY =
            "YOUR_LICENSING_PUBLIC_KEY";
    private static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    @Override
    public String getPublicKey() {
        return LICENSING_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    /**
     * The name comes from the class object, so it follows any rename of
     * ExpansionDownloaderReceiver.
     */
    @Override
    public String getAlarmReceiverClassName() {
        return ExpansionDownloaderReceiver.class.getName();
    }
}
