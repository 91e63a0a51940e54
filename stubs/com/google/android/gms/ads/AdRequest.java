/* Stand-in for Google Mobile Ads, which can't be had here: a network that always has an ad and shows nothing. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
