/* Stand-in for Unity Ads, which can't be had here: a network that always has an ad and shows nothing. */
package com.unity3d.ads;

public class UnityAds {
    public enum FinishState {
        COMPLETED
    }
}
