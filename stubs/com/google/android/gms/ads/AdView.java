// Stand-in for the ad SDK's banner: a plain, empty View that layouts can inflate.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad service is reached; the banner stays empty. */
    public void loadAd(AdRequest request) {
    }
}
