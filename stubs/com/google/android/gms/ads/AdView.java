// Stand-in for the Google Mobile Ads SDK's AdView: a plain view that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Keeps the request as the view's tag; no ad is fetched. */
    public void loadAd(AdRequest adRequest) {
        setTag(adRequest);
    }
}
