// Stand-in for the Fuse ad SDK's listener interface: the callbacks FuseAppLifecycleListener overrides.
package com.fusepowered;

import com.fusepowered.util.Player;

import java.util.ArrayList;
import java.util.Date;

public interface FuseSDKListener {
    void sessionStartReceived();
    void sessionLoginError(FuseError error);
    void gameConfigurationReceived();
    void timeUpdated(Date serverTime);
    void purchaseVerification(int verified, String transactionID, String originalTransactionID);
    void adAvailabilityResponse(boolean available, int error);
    void adWillClose();
    void adFailedToDisplay();
    void adDidShow(int type, int error);
    void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo);
    void IAPOfferAcceptedWithObject(IAPOfferInfo iapOfferInfo);
    void virtualGoodsOfferAcceptedWithObject(VGOfferInfo vgOfferInfo);
    void didRecieveGCMRegistrationToken(String token);
    void friendAdded(String result, FuseError error);
    void friendRemoved(String result, FuseError error);
    void friendAccepted(String result, FuseError error);
    void friendRejected(String result, FuseError error);
    void friendsMigrated(String result, FuseError error);
    void friendsListUpdated(ArrayList<Player> friendList);
    void friendsListError(FuseError error);
    void accountLoginError(String result, FuseError error);
    void accountLoginComplete(int length, String result);
    void notificationAction(String result);
    void notificationWillClose();
}
