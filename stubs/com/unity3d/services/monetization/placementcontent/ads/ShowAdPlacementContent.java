/* Stand-in for Unity Ads, which can't be had here: a network that always has an ad and shows nothing. */
package com.unity3d.services.monetization.placementcontent.ads;

import android.app.Activity;

import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class ShowAdPlacementContent extends PlacementContent {
    public ShowAdPlacementContent(String placementId) {
        super(placementId, "SHOW_AD");
    }

    public void show(Activity activity, IShowAdListener listener) {
        if (listener != null) {
            listener.onAdStarted(placementId);
            listener.onAdFinished(placementId, UnityAds.FinishState.COMPLETED);
        }
    }
}
