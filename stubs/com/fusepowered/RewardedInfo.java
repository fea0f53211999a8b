// Stand-in for the Fuse ad SDK's reward of a completed rewarded ad.
package com.fusepowered;

public class RewardedInfo {
    public String preRollMessage;
    public String rewardMessage;
    public String rewardItem;
    public int rewardAmount;
    public int rewardItemId;
}
