/*
 * Exercises in-app billing against a store service that is bound through Robolectric's shadow
 * application. The tests cover HomeActivity's startup check of the store, UpgradeDialogActivity's
 * buy flow and how it handles results, the market fallback when billing can't be bound, refusal of
 * purchases signed by another key, and a completed purchase that reaches the feed server. A test
 * swaps in its own store with useStore before it builds an activity, so the binding made in that
 * activity finds the new store. enteredBackgroundAfterPause checks whether the app broadcast that
 * it went to the background.
 */
package com.zalberel.policeradiolib.activity;

import static com.zalberel.policeradiolib.TestPoliceRadioApplication.settle;
import static com.zalberel.policeradiolib.TestPoliceRadioApplication.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.vending.billing.UnpaidStore;
import com.zalberel.policeradiolib.TestPoliceRadioApplication;
import com.zalberel.policeradiolib.feedstore.LicenseManager;
import com.zalberel.scanner50.R;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The product the recording store prices; the getSkuDetails entry in the first test shows the
     * app asks for this id.
     */
    private static final String PRODUCT = "upgrade_no_ads";

    private TestPoliceRadioApplication app;
    private LicenseManager license;
    /**
     * Synchronized, because the store may be called from the threads the test application runs
     * AsyncTasks on.
     */
    private final List<String> storeCalls = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        app = (TestPoliceRadioApplication) RuntimeEnvironment.getApplication();
        license = app.getInstallTracker();
        // Waits out startup's background tasks, so any store calls and toasts seen afterwards come
        // from this test's own steps.
        settle();
    }

    @Test
    public void homeChecksTheStoreProductAndPurchasesThenDisposesWithNothingRestored() {
        useStore(new RecordingStore());
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The app unbinds the store when its billing chain ends, so a non-empty unbound list means
        // the whole chain has run.
        waitFor(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());

        // The expected order is the support check, owned purchases, details for the single
        // product, then owned purchases again.
        assertEquals(Arrays.asList("isBillingSupported", "getPurchases", "getSkuDetails [upgrade_no_ads]", "getPurchases"), storeCalls);
        assertTrue(license.isLicensed());
    }

    @Test
    public void withoutAStoreHomesBillingChainStopsAndDisposes() {
        // A null component and null binder registered for the store intent leave home's chain with
        // no store. The single unbound connection shows the chain still disposes of its binding.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(storeIntent(), null, null);
        Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowLooper.idleMainLooper();

        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(license.isLicensed());
    }

    @Test
    public void buyingRunsThePurchaseFlowAndTheDeclinedPaymentShowsPurchaseFailed() {
        ActivityController<UpgradeDialogActivity> controller = Robolectric.buildActivity(UpgradeDialogActivity.class).setup();
        UpgradeDialogActivity upgrade = controller.get();
        ShadowLooper.idleMainLooper();

        upgrade.onUpgradeBuyClick(null);
        // The buy click launches the store's purchase through an intent sender. The result must
        // come back to onActivityResult with this same request code.
        assertEquals(24240, shadowOf(upgrade).getLastIntentSenderRequest().requestCode);
        // While the purchase flow is open, pausing the screen sends no background broadcast. Once
        // the result is handled, the check at the end of the test finds the broadcast again.
        assertFalse(enteredBackgroundAfterPause(controller));

        upgrade.onActivityResult(shadowOf(upgrade).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                UnpaidStore.declinedPurchase());
        assertEquals("The purchase failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(license.isLicensed());
        assertTrue(enteredBackgroundAfterPause(controller));
    }

    @Test
    public void aPurchaseFlowThatFailsToLaunchShowsPurchaseFailedAndLeavesBackgroundDetectionOn() {
        // A store with an empty price map; with it the flow does not launch, which gives the
        // failure toast while background detection stays on.
        useStore(new UnpaidStore(app, Collections.<String, String>emptyMap()));
        ActivityController<UpgradeDialogActivity> controller = Robolectric.buildActivity(UpgradeDialogActivity.class).setup();
        ShadowLooper.idleMainLooper();

        controller.get().onUpgradeBuyClick(null);
        ShadowLooper.idleMainLooper();
        assertEquals("The purchase failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(enteredBackgroundAfterPause(controller));
    }

    @Test
    public void withoutBillingBuyOpensTheMarketOrSaysBillingIsUnavailable() {
        // Binding the store action now fails, so the screen has no billing and must fall back.
        shadowOf(app).declareActionUnbindable(UnpaidStore.BIND_ACTION);
        UpgradeDialogActivity upgrade = Robolectric.buildActivity(UpgradeDialogActivity.class).setup().get();

        upgrade.onUpgradeBuyClick(null);
        // With billing unavailable, the first buy click opens the app's page in the market.
        assertEquals("market://details?id=com.zalberel.scanner50",
                shadowOf(upgrade).getNextStartedActivity().getDataString());

        // checkActivities(true) makes starting an activity fail when nothing resolves the intent.
        // The market intent then can't start, and the second click falls back to the
        // billing-unavailable toast.
        shadowOf(app).checkActivities(true);
        upgrade.onUpgradeBuyClick(null);
        assertEquals("In-app purchases are not available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterClosesAndStrictModeHidesLaterAndIgnoresBack() {
        UpgradeDialogActivity upgrade = Robolectric.buildActivity(UpgradeDialogActivity.class).setup().get();
        upgrade.findViewById(R.id.upgradeLaterButton).performClick();
        assertTrue(upgrade.isFinishing());

        // With EnableBackButton set to false, the screen hides Later and ignores Back.
        Intent strict = new Intent(app, UpgradeDialogActivity.class).putExtra("EnableBackButton", false);
        UpgradeDialogActivity strictUpgrade = Robolectric.buildActivity(UpgradeDialogActivity.class, strict).setup().get();
        assertEquals(View.INVISIBLE, strictUpgrade.findViewById(R.id.upgradeLaterButton).getVisibility());
        strictUpgrade.onBackPressed();
        assertFalse(strictUpgrade.isFinishing());
    }

    @Test
    public void debugResetReportsThatThereIsNoPurchase() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.resetPurchase));
        // waitFor keeps idling the main looper until the warning toast appears.
        waitFor(() -> "WARNING: NO PURCHASE TO RESET!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void purchasesSignedByAnotherKeyAreRefused() throws Exception {
        // This store returns an owned purchase whose signature comes from a key the test generates
        // itself.
        useStore(new ForgedPurchaseStore());
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertTrue(storeCalls.contains("getPurchases"));
        // The restored purchase is refused: the store was asked, yet the license state is
        // unchanged.
        assertTrue(license.isLicensed());

        UpgradeDialogActivity upgrade = Robolectric.buildActivity(UpgradeDialogActivity.class).setup().get();
        upgrade.onUpgradeBuyClick(null);
        // The result carries response code 0, the purchase data and a signature from that same
        // generated key. The app's signature check refuses it and shows the failure toast.
        upgrade.onActivityResult(shadowOf(upgrade).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", ForgedPurchaseStore.DATA)
                        .putExtra("INAPP_DATA_SIGNATURE", ForgedPurchaseStore.sign(ForgedPurchaseStore.DATA)));
        assertEquals("The purchase failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(license.isLicensed());
    }

    @Test
    public void aCompletedPurchaseIsTrackedUnlocksTheAppAndHidesUpgradesAndAds() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.upgradeButtonContainer).getVisibility());

        // Uses the store the test application registers, which prices the configured product.
        license.startPurchase();
        ShadowLooper.idleMainLooper();

        // waitFor polls until the app's purchase report reaches the feed server. The recorded
        // entry's last two fields must read 1 and IAP.
        waitFor(() -> !app.getFeedServer().getPurchases().isEmpty());
        assertTrue(app.getFeedServer().getPurchases().get(0).endsWith(", 1, IAP"));
        assertEquals("App unlocked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(View.GONE, home.findViewById(R.id.upgradeButtonContainer).getVisibility());
        // Once unlocked, the app hides the upgrade buttons and stops showing interstitials.
        assertFalse(license.shouldShowInterstitial());
    }

    /**
     * Clears earlier broadcasts and pauses the screen. It then advances the main looper three
     * seconds, so work posted with a delay up to that long runs, and resumes. Returns true only if
     * an ENTERED_BACKGROUND broadcast was sent in that window.
     */
    private boolean enteredBackgroundAfterPause(ActivityController<?> controller) {
        shadowOf(app).clearBroadcastIntents();
        controller.pause();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        controller.resume();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("com.zalberel.policeradiolib.ENTERED_BACKGROUND".equals(broadcast.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static Intent storeIntent() {
        // Matches the intent the test application registers the default store for: the same action
        // and package.
        return new Intent(UnpaidStore.BIND_ACTION).setPackage(UnpaidStore.PACKAGE);
    }

    /**
     * Replaces the binder bound for the store intent. Later bindings then reach this store instead
     * of the default one.
     */
    private void useStore(UnpaidStore store) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(storeIntent(),
                new ComponentName(UnpaidStore.PACKAGE, "InAppBillingService"), store);
    }

    /** The store, with the calls it gets written down. */
    private class RecordingStore extends UnpaidStore {
        RecordingStore() {
            // Prices only PRODUCT, at $1.99.
            super(app, Collections.singletonMap(PRODUCT, "$1.99"));
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            storeCalls.add("isBillingSupported");
            return super.isBillingSupported(apiVersion, packageName, type);
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            // Records the requested ids as the list's string form, for example "getSkuDetails
            // [upgrade_no_ads]".
            storeCalls.add("getSkuDetails " + skus.getStringArrayList("ITEM_ID_LIST"));
            return super.getSkuDetails(apiVersion, packageName, type, skus);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            storeCalls.add("getPurchases");
            return super.getPurchases(apiVersion, packageName, type, token);
        }
    }

    /** A store that answers "purchased", with the purchase signed by a key that is not the app's. */
    private class ForgedPurchaseStore extends RecordingStore {
        static final String DATA = "{\"productId\":\"" + PRODUCT + "\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}";
        /**
         * Static, so it is generated once and shared. The signatures put in getPurchases and in a
         * purchase result therefore come from one key.
         */
        private static PrivateKey key;

        /**
         * Signs with SHA1withRSA using a 2048-bit RSA key made on the first call, and returns the
         * signature in standard Base64.
         */
        static String sign(String data) throws Exception {
            if (key == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                key = generator.generateKeyPair().getPrivate();
            }
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(DATA.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(signer.sign());
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            // Keeps the parent's answer but replaces both lists with one entry each: DATA and its
            // signature. Signing's checked exceptions are rethrown as IllegalStateException.
            Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
            try {
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Collections.singletonList(DATA)));
                owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.singletonList(sign(DATA))));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return owned;
        }
    }
}
