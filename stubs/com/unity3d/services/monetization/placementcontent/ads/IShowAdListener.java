/* Stand-in for Unity Ads, which can't be had here: a network that always has an ad and shows nothing. */
package com.unity3d.services.monetization.placementcontent.ads;

import com.unity3d.ads.UnityAds;

public interface IShowAdListener {
    void onAdFinished(String placementId, UnityAds.FinishState finishState);

    void onAdStarted(String placementId);
}
