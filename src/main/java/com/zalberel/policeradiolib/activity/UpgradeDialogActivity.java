/*
 * Upgrade prompt that tries an in-app purchase and falls back to the store page. onCreate reads
 * the EnableBackButton extra and, when LicenseManager allows in-app billing, creates a
 * BillingService and checks its status; the setup listener sets billingAvailable on success. The
 * buy button launches the purchase flow when billing is available and otherwise opens the market
 * link. purchaseListener handles the result that onActivityResult passes to the billing service.
 * The activity finishes on a matching entitled purchase, on "later", or when an app-status
 * broadcast arrives while it is resumed.
 */
package com.zalberel.policeradiolib.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.billing.BillingService;
import com.zalberel.policeradiolib.billing.BillingService.Status;
import com.zalberel.policeradiolib.billing.Purchase;
import com.zalberel.policeradiolib.billing.PurchaseListener;
import com.zalberel.policeradiolib.billing.StatusListener;
import com.zalberel.policeradiolib.feedstore.LicenseManager;
import com.zalberel.policeradiolib.util.Analytics;
import com.zalberel.scanner50.R;

import java.util.Collections;

/**
 * The upgrade prompt.
 */
public class UpgradeDialogActivity extends Activity {

	/**
	 * Request code passed to launchPurchaseFlow for the purchase screen.
	 */
	private static final int UPGRADE_RESULT = 24240;

	private String productId;

	private BillingService billingHelper;

	private boolean billingAvailable;

	private boolean backButtonEnabled;

	private LicenseManager statusTracker;

	/**
	 * Any APP_STATUS_CHANGED broadcast closes the prompt. It is only registered between onResume
	 * and onPause.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

    private PurchaseListener purchaseListener = new PurchaseListener() {
        @Override
        public boolean onPurchaseResult(Status result, Purchase purchase) {
            // Cleared on every result, undoing the setSuppressBackground(true) made when the flow
            // launched.
            statusTracker.setSuppressBackground(false);
            if (result.isFailed()) {
                Toast.makeText(UpgradeDialogActivity.this, R.string.purchase_failed, Toast.LENGTH_LONG).show();

                Log.d("UpgradeDialogActivity", "Error purchasing: " + result);
                Analytics.logEvent("Billing: Purchase Failed", Collections.singletonMap("Message", result.getMessage()));

                return false;
            }

            // A purchase for a different SKU is not treated as this upgrade.
            if (!purchase.getSku().equals(productId))
                return false;

            // Example: a matching SKU that is not entitled returns false and leaves the prompt
            // open.
            boolean entitled = purchase.isEntitled();
            if (entitled) {
                Analytics.logEventName("Billing: Purchase Succeeded");
                statusTracker.startPurchase();
                finish();
            }

            return entitled;
        }
    };

	private StatusListener setupListener = new StatusListener() {
		@Override
		public void onStatus(Status status) {
			// Exceptions are logged and swallowed. billingAvailable then stays false, and the buy
			// button falls back to the market.
			try {

				if (status.isOk()) {
					billingAvailable = true;
				} else {
					Log.d("UpgradeDialogActivity", "Problem setting up In-app Billing: " + status);
				}

			} catch (Exception e) {
				Log.e("UpgradeDialogActivity", "Caught exception while finishing In-App Billing setup", e);
			}
		}
	};

	/**
	 * Returns true only when the market intent was started. A null app id or a failing
	 * startActivity returns false, and the caller then shows the billing_unavailable toast.
	 */
	private boolean openMarket() {
		PoliceRadioApplication application = (PoliceRadioApplication) getApplication();
		String marketAppId = application.getConfig().getAppId();
		if (marketAppId == null)
			return false;

		try {
			String url = application.getMarketLinkPrefix() + marketAppId;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} catch (Exception ex) {
			Log.w("UpgradeDialogActivity", "Failed to start market activity", ex);
			return false;
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
		if (billingHelper != null) {

            try {
                // The billing service gets the first chance at the result. If it returns false or
                // throws, the result goes to the default handling.
                handled = billingHelper.handleActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                Log.w("UpgradeDialogActivity", "Caught exception in IabHelper handleActivityResult", e);
            }

        }

        if (!handled)
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// When the extra is false, back does nothing and the user must choose one of the buttons.
		if (backButtonEnabled)
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        PoliceRadioApplication application = (PoliceRadioApplication) getApplication();
        statusTracker = application.getInstallTracker();

        Intent intent = getIntent();
        // Defaults to true when the caller does not pass the extra.
        backButtonEnabled = intent.getBooleanExtra("EnableBackButton", true);

        // Set up in-app billing when it is allowed
        if (statusTracker.getInAppBillingAllowed()) {

            // productId is only set on this path. onUpgradeBuyClick reads it only after billing
            // setup has succeeded.
            productId = application.getConfig().getProductId();

            try {
                billingHelper = statusTracker.createBillingHandler(getApplicationContext());
                billingHelper.checkStatus(setupListener);
            } catch (Exception ex) {
                Log.e("UpgradeDialogActivity", "Caught exception while initiating In-App Billing setup", ex);
                // Nulled so that onActivityResult and onDestroy skip billing calls.
                billingHelper = null;
            }
        }

		setContentView(R.layout.upgrade_dialog);

        Analytics.logEventName("Upgrade: Prompt Buy");

		// INVISIBLE keeps the button's space in the layout, so the rest of the dialog does not
		// shift.
		if (!backButtonEnabled) {
			View button = findViewById(R.id.upgradeLaterButton);
			button.setVisibility(View.INVISIBLE);
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Errors here are logged at info level and ignored, and the field is nulled either way.
		if (billingHelper != null) {
            try {
                billingHelper.connect();
            } catch (Exception e) {
                Log.i("UpgradeDialogActivity", "Caught exception while disposing billing helper", e);
            }
        }

		billingHelper = null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		statusTracker.onLegacyPause(this);

		// Pairs with registerReceiver in onResume, so the receiver only acts while the prompt is
		// in front.
		unregisterReceiver(statusReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		statusTracker.onLegacyResume(this);

		registerReceiver(statusReceiver, new IntentFilter(
				"com.zalberel.policeradiolib.APP_STATUS_CHANGED"));

	}

	@Override
	protected void onStart() {
		super.onStart();

		Analytics.startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		Analytics.endSession(this);
	}

	public void onUpgradeBuyClick(View view) {
        Analytics.logEventName("Upgrade: Buy Option");

		boolean launched = false;
		// billingAvailable only becomes true after a successful status check, which needs
		// billingHelper and productId to have been set in onCreate.
		if (billingAvailable)
		{
            try {
                PoliceRadioApplication application = (PoliceRadioApplication) getApplication();
                String installId = application.loadOrCreateInstallId();
                billingHelper.launchPurchaseFlow(this, productId, UPGRADE_RESULT, installId,
                                                 purchaseListener);

                launched = true;
                // Set only after launchPurchaseFlow returned without throwing. purchaseListener
                // clears it when a result comes back.
                statusTracker.setSuppressBackground(true);

                Analytics.logEventName("Billing: Launch Succeeded");
            }
            catch (Exception e)
            {
                Log.w("UpgradeDialogActivity", "Caught exception while launching purchase flow", e);
                Analytics.logEvent("Billing: Launch Failed", Collections.singletonMap("Message", e.getMessage()));
            }
		}
        else
        {
            Analytics.logEventName("Billing: Unavailable");
        }

		// Reached when billing is unavailable or when launching the flow threw.
		if (!launched) {
			if (!openMarket())
				Toast.makeText(this, R.string.billing_unavailable, Toast.LENGTH_LONG).show();
		}
	}

	public void onUpgradeNoClick(View view) {
        Analytics.logEventName("Upgrade: Remind Me Later");
		finish();
	}
}
