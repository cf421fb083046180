// Stand-in for Google Mobile Ads' AdView (play-services-ads is not served): an empty view that never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing, so no ad ever loads, unlike the real AdView.
     */
    public void loadAd(AdRequest adRequest) {
    }

    /** No ad ever loads, so it takes no room, as a real AdView without an ad. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
