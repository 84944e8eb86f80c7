/*
 * Shows or hides the banner ad based on a remove-ad state kept in preferences. When that state is
 * missing or stale, it asks the billing object to check purchases again. The constructor wires up
 * the ad view and the close button, and updateView decides visibility. onAdLoaded is the only
 * place that makes the container visible, so it stays gone until an ad arrives.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdViewControl extends AdListener {
	private static final String logTag = "AdViewControl";
	/**
	 * One hour in seconds; updateView starts a purchase query when the stored timestamp is older
	 * than this.
	 */
	long purchaseConfirmInterval = 60 * 60; // sec
	/**
	 * Epoch seconds of the last close-button press; 0 means never, so the 60 s window in
	 * updateView starts out closed.
	 */
	long hideAdClickedTime = 0;
	MainActivity act;
	View adContainer;
	AdView adView;
	ImageButton hideAdButton;
	/**
	 * Static and replaced by each constructor call, so every caller uses the last-built instance.
	 */
	static Billing billing;

	AdViewControl(MainActivity mainAct) {
		MobileAds.initialize(mainAct, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) { }
		});
		act = mainAct;
		billing = new Billing(act);
		adContainer = act.findViewById(R.id.ad_container);
		adView = act.findViewById(R.id.ad_view);
		adView.setAdListener(this);
		hideAdButton = act.findViewById(R.id.hide_ad_button);
		hideAdButton.setOnClickListener(view -> { hideView(); });
	}

	void startQuery(){
		if (billing != null) billing.startQueryConnection();
	}

	void startPurchase(){
		if (billing != null) billing.startPurchaseConnection();
	}

	void updateView(){
		long nowSec = System.currentTimeMillis() / 1000;
		long lastPurchasedTime = nowSec;
		String isPurchasedStr = Conf.getRemoveAdStateFromPreference(act);

		// For 60 s after the close button is pressed, the ad stays hidden whatever the stored
		// state is.
		if ((nowSec - hideAdClickedTime) < 60) {		//Pressed Close AD
			adContainer.setVisibility(View.GONE);
		} else if (isPurchasedStr.equals("")) {
			adContainer.setVisibility(View.GONE);					// Not yet checked
			startQuery();
		} else if (isPurchasedStr.startsWith("Y")) {
			adContainer.setVisibility(View.GONE);					// Remove AD
		} else {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {	// Load AD after a short delay
				@Override
				public void run() {
					if (!adView.isLoading()){
						AdRequest adRequest = new AdRequest.Builder().build();
						adView.loadAd(adRequest);
					}
					adView.resume();
				}
			}, 1000);
		}
		try {
			// The state's text after its first character is read as epoch seconds; for a bare "Y",
			// "N" or the empty string the parse throws, lastPurchasedTime keeps nowSec, the
			// difference is 0 and no extra query starts.
			lastPurchasedTime = Long.parseLong(isPurchasedStr.substring(1));
		} catch (Exception e){}
		if (nowSec - lastPurchasedTime > purchaseConfirmInterval) {
			startQuery();
		}
	}

	void hideView(){
		hideAdClickedTime = System.currentTimeMillis()/1000;
		adContainer.setVisibility(View.GONE);
		// Once the 60 s window ends, the cleared state makes updateView treat it as unchecked and
		// start a query.
		Conf.setRemoveAdStateToPreference(act, "");
	}

	@Override
	public void onAdLoaded() {
		adContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAdFailedToLoad(LoadAdError error) {
		Log.d(logTag, "#####Ad errorDomain=" + error.getDomain());
		Log.d(logTag, "#####Ad errorCode=" + error.getCode());
		Log.d(logTag, "#####Ad errorMessage=" + error.getMessage());
		Log.d(logTag, "#####Ad responseInfo=" + error.getResponseInfo());
		error.getCause();
		Log.d(logTag, "#####Ad="+error.toString());
	}

	public void onAdOpened() {}
	public void onAdClosed() {}

}
