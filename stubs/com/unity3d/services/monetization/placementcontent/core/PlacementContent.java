/* Stand-in for Unity Ads, which can't be had here: a network that always has an ad and shows nothing. */
package com.unity3d.services.monetization.placementcontent.core;

public class PlacementContent {
    protected final String placementId;
    private final String type;

    public PlacementContent(String placementId, String type) {
        this.placementId = placementId;
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
