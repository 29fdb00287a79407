/*
 * Runs the home screen: it picks a starting feed for the helper, shows navigation buttons that
 * each open another activity, and may ask whether the user enjoys the app. When
 * purchaseManager.isLicensed() is true at creation, it starts a chained billing check. checkStatus
 * reports to setupListener, which queries product details through productListener, which queries
 * purchases through purchaseListener, which then calls disposeBilling. All three stages share the
 * billingHelper field, which is set back to null at the end of the chain, on setup failure and in
 * onDestroy. A receiver registered in onCreate and unregistered in onDestroy refreshes the upgrade
 * button whenever the app status changes.
 */
package com.zalberel.policeradiolib.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.ads.InterstitialAdManager;
import com.zalberel.policeradiolib.billing.BillingService;
import com.zalberel.policeradiolib.billing.BillingServiceImpl;
import com.zalberel.policeradiolib.billing.PurchasesListener;
import com.zalberel.policeradiolib.billing.Purchase;
import com.zalberel.policeradiolib.billing.SkuDetails;
import com.zalberel.policeradiolib.billing.SkuDetailsListener;
import com.zalberel.policeradiolib.billing.StatusListener;
import com.zalberel.policeradiolib.billing.iab.BillingHelper;
import com.zalberel.policeradiolib.billing.iab.BillingResult;
import com.zalberel.policeradiolib.billing.iab.Inventory;
import com.zalberel.policeradiolib.util.Analytics;
import com.zalberel.policeradiolib.util.EmailHelper;
import com.zalberel.policeradiolib.feedstore.FeedCaches;
import com.zalberel.policeradiolib.feedstore.LicenseManager;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.scanner50.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HomeActivity extends BaseActivity {
    private static final String TAG = "HomeActivity";
    /**
     * Id passed to showDialog and matched in onCreateDialog to build the rating question.
     */
    private static final int DIALOG_ENJOYING_APP = 1;

    private PoliceRadioApplication application;
    private LicenseManager purchaseManager;
    /**
     * Non-null only while a billing check is running: it is null before onCreate starts one, after
     * disposeBilling, and when creating the handler fails.
     */
    private BillingService billingHelper;

    private View upgradeButtonContainer;

    /**
     * Refreshes the upgrade button on each APP_STATUS_CHANGED broadcast; it is active between the
     * registerReceiver call in onCreate and the unregisterReceiver call in onDestroy.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUpgradeVisibility();
        }
    };

    /**
     * First stage of the billing chain. On success it asks for details of the one configured
     * product id; on failure it ends the chain with disposeBilling. An exception is logged and
     * stops the chain at this point without calling disposeBilling.
     */
    private StatusListener setupListener = new StatusListener() {
        @Override
        public void onStatus(BillingService.Status result) {
            try {
                if (result.isOk()) {
                    // Billing is set up; look up the product details next.
                    final List<String> skuList = Collections.singletonList(application
                            .getConfig().getProductId());
                    billingHelper.querySkuDetails(skuList, productListener);
                } else {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    disposeBilling();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Caught exception while finishing In-App Billing setup", ex);
            }
        }
    };

    /**
     * Second stage: when the configured product is found, its price is passed to setLicenseKey.
     * The purchase query then runs whether or not the details query succeeded, so a failed price
     * lookup does not skip the purchase check.
     */
    private SkuDetailsListener productListener = new SkuDetailsListener() {
        @Override
        public void onSkuDetails(BillingService.Status result,
                Map<String, SkuDetails> products) {
            try {
                if (result.isOk()) {
                    final SkuDetails noAdsProduct = products.get(application.getConfig().getProductId());
                    if (noAdsProduct != null) {
                        purchaseManager.setLicenseKey(noAdsProduct.getPrice());
                    }
                } else {
                    Log.w(TAG, "Problem querying products from In-App Billing: " + result);
                }

                final List<String> skuList = Collections.singletonList(application
                        .getConfig().getProductId());
                billingHelper.queryPurchases(skuList, purchaseListener);
            } catch (Exception ex) {
                Log.e(TAG, "Caught exception while querying In-App Billing products", ex);
            }
        }
    };

    /**
     * Last stage: if the configured product is among the purchases and isEntitled returns true, it
     * calls startPurchase and logs a restore event. disposeBilling runs after both ok and failed
     * results, but not when an exception is thrown before it.
     */
    private PurchasesListener purchaseListener = new PurchasesListener() {
        @Override
        public void onPurchasesResult(BillingService.Status result,
                Map<String, Purchase> purchases) {
            try {
                if (result.isOk()) {
                    // Unlock the app if the product was already purchased
                    final Purchase noAdsPurchase = purchases.get(application.getConfig().getProductId());
                    if (noAdsPurchase != null && noAdsPurchase.isEntitled()) {
                        purchaseManager.startPurchase();
                        Analytics.logEventName("Billing: Purchase Restored");
                        Log.d(TAG, "Unlocked app from existing In-App Purchase");
                    }
                } else {
                    Log.w(TAG, "Problem querying purchases from In-App Billing: " + result);
                }
                disposeBilling();
            } catch (Exception ex) {
                Log.e(TAG, "Caught exception while querying In-App Billing purchases", ex);
            }
        }
    };

    /**
     * Logs the message and also shows it as a long toast; used by the debug reset flow.
     */
    private void showMessage(final String message) {
        Log.d(TAG, message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the upgrade container when isLicensed returns true and sets it to GONE otherwise.
     * upgradeButtonContainer must already be looked up, so this must not run before onCreate
     * assigns it.
     */
    private void updateUpgradeVisibility() {
        upgradeButtonContainer.setVisibility(purchaseManager.isLicensed() ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Fallback feed for createHelper when the cache holds no popular feeds; every field is a fixed
     * string.
     */
    private Feed createDefaultAgency() {
        Feed agency = new Feed();
        agency.setId("763");
        agency.setStatus("1");
        agency.setName("Chicago Police");
        agency.setListeners("301");
        agency.setGenre("Public Safety");
        agency.setBitrate("16");
        agency.setMount("/il_chicago_police2");
        return agency;
    }

    /**
     * Ends the billing chain: it calls connect on the current handler if there is one, logs and
     * ignores any exception, and then clears the field, so repeated calls do nothing.
     */
    private void disposeBilling() {
        if (billingHelper != null) {
            try {
                billingHelper.connect();
            } catch (Exception ignored) {
                Log.i(TAG, "Caught exception while disposing billing helper",
                        ignored);
            }
        }
        billingHelper = null;
    }

    /**
     * Debug path reached from the resetPurchase menu item. It builds its own BillingHelper,
     * separate from billingHelper, runs setup, queries the inventory and consumes the configured
     * product if it was bought. Amazon builds return at once.
     */
    private void resetPurchases() {
        if (application.getConfig().isAmazonStore()) {
            Log.e(TAG, "Reset purchases not currently implemented for Amazon installs");
            return;
        }

        final BillingHelper helper = new BillingServiceImpl(getApplicationContext())
                .getClient();

        helper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG,
                            "Problem setting up In-app Billing for debug reset: "
                                    + result);
                    return;
                }

                final BillingHelper.QueryInventoryFinishedListener listener = new BillingHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(BillingResult result, Inventory i) {
                        if (result.isFailure()) {
                            Log.w(TAG,
                                    "Problem querying purchases from In-App Billing for debug reset: "
                                            + result);
                        } else {
                            final com.zalberel.policeradiolib.billing.iab.Purchase adFreePurchase = i.getPurchase(application
                                    .getConfig().getProductId());
                            // consume gets a null listener, so its outcome is not observed, and
                            // the success message is shown right after the call, whatever the
                            // result.
                            if (adFreePurchase != null) {
                                helper.consume(adFreePurchase, null);
                                showMessage("Purchase consumed successfully! App must be reinstalled.");
                            } else {
                                showMessage("WARNING: NO PURCHASE TO RESET!");
                            }
                        }
                        // Release the helper
                        helper.dispose();
                    }

                };
                helper.queryInventoryAsync(false, null, listener);
            }
        });
    }

    /**
     * Uses the first cached popular feed as the starting feed. It falls back to
     * createDefaultAgency when the cache is null, when getPopularFeeds returns null, or when the
     * list is empty. super.createHelper runs first, before getHelper is used.
     */
    @Override
    protected void createHelper() {
        super.createHelper();
        final FeedCaches feedCaches = application.getFeedCaches();
        final List<Feed> agencies = feedCaches != null ? feedCaches.getPopularFeeds() : null;
        final Feed nearest = agencies != null && agencies.size() > 0 ? agencies.get(0)
                : createDefaultAgency();

        getHelper().setFeed(nearest);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate; createHelper reads application, so it must be set before
        // createHelper runs.
        application = (PoliceRadioApplication) getApplication();
        purchaseManager = application.getInstallTracker();

        // The ad manager is initialised only when isEntitled returns true, while onDestroy
        // releases it unconditionally.
        if (purchaseManager.isEntitled()) {
            InterstitialAdManager.init(this);
        }

        super.onCreate(savedInstanceState);
        getHelper().hideHomeButton();

        // showDialog leads to onCreateDialog, which builds the question dialog for
        // DIALOG_ENJOYING_APP.
        if (application.getRatingHelper().shouldShowRatePrompt())
            showDialog(DIALOG_ENJOYING_APP);

        // Looked up after super.onCreate and before the first updateUpgradeVisibility call and the
        // receiver registration, since both of those use it.
        upgradeButtonContainer = findViewById(R.id.upgradeButtonContainer);
        updateUpgradeVisibility();

        registerReceiver(statusReceiver, new IntentFilter(
                "com.zalberel.policeradiolib.APP_STATUS_CHANGED"));

        // Starts the billing chain only for licensed installs. If creating the handler or
        // checkStatus throws, the field is cleared so that later disposeBilling calls do nothing.
        if (purchaseManager.isLicensed()) {
            try {
                billingHelper = purchaseManager
                        .createBillingHandler(getApplicationContext());
                billingHelper.checkStatus(setupListener);
            } catch (Exception ex) {
                Log.e(TAG, "Caught exception while initiating In-App Billing setup", ex);
                billingHelper = null;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The question has three outcomes, each logged to analytics first. Yes opens
        // RatingDialogActivity, no sends a feedback email and marks the prompt declined, and
        // cancelling the dialog postpones the prompt.
        switch (id) {
        case DIALOG_ENJOYING_APP:
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.enjoying_app_message)
                    .setPositiveButton(R.string.yes_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Analytics.logAction("Enjoying App: YES");
                                    dialog.dismiss();

                                    // Go to rating dialog
                                    final Intent intent = new Intent(HomeActivity.this,
                                            RatingDialogActivity.class);
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(R.string.no_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Analytics.logAction("Enjoying App: NO");
                                    dialog.dismiss();

                                    // Go to email dialog
                                    final EmailHelper emailHelper = new EmailHelper(
                                            HomeActivity.this);
                                    emailHelper.sendFeedback();

                                    // Saying "no" turns the rating prompt off permanently, while
                                    // cancelling below only calls postponePrompt.
                                    application.getRatingHelper().setDeclinedToRate(true);
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Analytics.logAction("Enjoying App: Cancel");

                            application.getRatingHelper().postponePrompt();
                        }
                    }).create();

        // Any other id goes to the platform default.
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The debug billing menu is shown only in debug mode.
        // Returning false hides the menu entirely.
        if (application.isDebugMode()) {
            getMenuInflater().inflate(R.menu.debug_billing_menu, menu);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Tears down what onCreate set up: the ad manager, the status receiver, and any billing
        // chain still running.
        super.onDestroy();
        InterstitialAdManager.release();
        unregisterReceiver(statusReceiver);
        disposeBilling();
    }

    /**
     * Each of these button handlers opens one activity with an explicit Intent and no extras.
     */
    public void onDirectoryClick(View buttonView) {
        startActivity(new Intent(this, DirectoryCountryActivity.class));
    }

    public void onFavoritesClick(View buttonView) {
        startActivity(new Intent(this, FavoritesActivity.class));
    }

    public void onInfoClick(View buttonView) {
        startActivity(new Intent(this, InfoActivity.class));
    }

    public void onLingoClick(View buttonView) {
        startActivity(new Intent(this, LingoCategoryActivity.class));
    }

    public void onNearMeClick(View buttonView) {
        startActivity(new Intent(this, NearMeActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the resetPurchase item from the debug menu is handled here; any other item goes to
        // the base class.
        if (item.getItemId() == R.id.resetPurchase) {
            resetPurchases();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPopularClick(View buttonView) {
        startActivity(new Intent(this, PopularActivity.class));
    }

    public void onUpgradeClick(View buttonView) {
        getHelper().openUpgradeDialog(true);
    }
}
