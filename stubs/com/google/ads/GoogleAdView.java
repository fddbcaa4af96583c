// Stand-in for the ad service: a view that shows a plain banner made from the spec, with no network.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class GoogleAdView extends TextView {

	public GoogleAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
	}

	public void showAds(AdSenseSpec spec) {
		setText((spec.adTestEnabled ? "Test ad: " : "Ad: ") + spec.appName + " by " + spec.companyName);
	}
}
