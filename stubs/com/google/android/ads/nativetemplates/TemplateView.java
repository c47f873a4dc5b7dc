/*
 * Stand-in for the native ad template view of Google Mobile Ads' native templates, which no
 * registry here serves: it shows a native ad as a plain block with the word "Ad".
 */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

public final class TemplateView extends TextView {

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(255, 224, 130));
        setMinHeight(Math.round(120 * getResources().getDisplayMetrics().density));
    }

    public void setNativeAd(NativeAd ad) {
        setText("Ad");
    }
}
