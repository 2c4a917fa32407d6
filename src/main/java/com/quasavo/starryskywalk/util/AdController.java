package com.quasavo.starryskywalk.util;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

/**
 * Interstitial ads through the Google Mobile Ads SDK. The next ad is loaded each time one is
 * closed, so one is ready for the next showInterstitialAd.
 */
public class AdController {

	private Activity mActivity;
	private AdRequest mAdRequest;
	private InterstitialAd mInterstitialAd;

	public AdController(@NonNull Context context, @NonNull String appId) {
		MobileAds.initialize(context, appId);
	}

	/**
	 * Keeps the ad request used for every load; the given devices receive test ads.
	 */
	public AdController setup(@NonNull Activity activity, String... testDeviceIds) {
		mActivity = activity;
		AdRequest.Builder builder = new AdRequest.Builder();
		for (String id : testDeviceIds) {
			builder.addTestDevice(id);
		}
		mAdRequest = builder.build();
		return this;
	}

	public void interstitialAd(@NonNull String unitId) {
		mInterstitialAd = new InterstitialAd(mActivity);
		mInterstitialAd.setAdUnitId(unitId);
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Logger.d("Interstitial ad loaded.");
			}

			@Override
			public void onAdClosed() {
				// Load the next one.
				mInterstitialAd.loadAd(mAdRequest);
			}
		});
		mInterstitialAd.loadAd(mAdRequest);
	}

	public void showInterstitialAd() {
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else {
			Logger.d("The interstitial wasn't loaded yet.");
		}
	}

	public void pause() {
		Logger.v("");
	}

	public void resume() {
		Logger.v("");
	}

	public void destroy() {
		if (mInterstitialAd != null) {
			mInterstitialAd.setAdListener(null);
			mInterstitialAd = null;
		}
	}
}
