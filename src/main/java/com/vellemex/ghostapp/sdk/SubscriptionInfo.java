/*
 * Holds the subscription type and an outbound flag; the type starts as kFree and can be set from a
 * numeric code.
 */
package com.vellemex.ghostapp.sdk;

public class SubscriptionInfo {
    public ClientTypes.SubscriptionType subscription = ClientTypes.SubscriptionType.kFree;
    public boolean hasOutbound = true;

    /**
     * Maps 0 to kFree, 1 to kPro10, 2 to kPro25 and 3 to kPro50. Any other value, such as -1 or 4,
     * falls back to kFree.
     */
    public void setSubscriptionType(int value) {
        switch (value) {
            case 0:
                subscription = ClientTypes.SubscriptionType.kFree;
                break;
            case 1:
                subscription = ClientTypes.SubscriptionType.kPro10;
                break;
            case 2:
                subscription = ClientTypes.SubscriptionType.kPro25;
                break;
            case 3:
                subscription = ClientTypes.SubscriptionType.kPro50;
                break;
            default:
                subscription = ClientTypes.SubscriptionType.kFree;
                break;
        }
    }
}
