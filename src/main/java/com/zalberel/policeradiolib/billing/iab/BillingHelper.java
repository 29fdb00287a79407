/*
 * startSetup binds the store service and keeps its interface in the service field, which every
 * later call reads. queryInventoryAsync, launchPurchaseFlow and consume all report BAD_STATE until
 * that connection arrives, and again after a disconnect or dispose. Inventory and consume calls do
 * their remote work on a new thread and post the outcome through a main-looper handler. A purchase
 * takes two steps: launchPurchaseFlow saves the request code and listener and starts the store's
 * buy screen. The host activity must then pass its activity result to handleActivityResult, which
 * verifies the signed data and calls the saved listener once.
 */
package com.zalberel.policeradiolib.billing.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the store's in-app billing service (API version 3) for in-app products. Results are
 * delivered on the main thread. Purchases are accepted only when their data is signed by the
 * holder of the public key given to the constructor.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";

    /**
     * Codes from 0 up are the store's own RESPONSE_CODE values and pass through unchanged; the
     * negative IABHELPER codes are made by this class for failures it detects itself, such as a
     * remote exception or a bad signature.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_BAD_STATE = -1008;

    /**
     * Every service call passes version 3 and, where a type is taken, the inapp type, so
     * subscriptions are never queried or bought here.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /**
     * Only the application context is kept, so bindings and background threads hold no activity.
     */
    private Context context;
    private String publicKeyBase64;
    /**
     * Non-null only between a connection and its loss or dispose. Methods copy it into a local
     * first, so a null check and the calls after it see the same reference even if another thread
     * clears the field.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Background threads hand their results to this main-looper handler, and postPurchaseFailure
     * uses it to report a failure after launchPurchaseFlow returns.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The request code and listener of the one pending purchase; a second launch before the first
     * result overwrites both.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;
    /**
     * Set only by dispose; onServiceConnected and the inventory delivery check it, so they stay
     * silent afterwards.
     */
    private boolean disposed;

    public BillingHelper(Context context, String publicKeyBase64) {
        this.context = context.getApplicationContext();
        this.publicKeyBase64 = publicKeyBase64;
    }

    /**
     * Labels a code with its number in front, e.g. -1003 gives "-1003:Purchase signature
     * verification failed" and an unlisted 42 gives "42:Unknown".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 2: return "2:Unknown";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer Error";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return code + ":Remote exception";
            case IABHELPER_BAD_RESPONSE: return code + ":Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return code + ":Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return code + ":Send intent failed";
            case IABHELPER_USER_CANCELLED: return code + ":User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return code + ":Unknown purchase response";
            case IABHELPER_BAD_STATE: return code + ":Billing not set up";
            default: return code + ":Unknown";
        }
    }

    /**
     * Binds the store's billing service and checks that it supports in-app products. Without a
     * store, or when binding gives no service, the listener gets a billing-unavailable result.
     */
    public void startSetup(final SetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection arriving after dispose is dropped without setting the service or
                // calling the listener.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                BillingResult result;
                // The generated Stub returns null for a null binder, which is reported as billing
                // unavailable.
                if (service == null) {
                    result = new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device.");
                } else {
                    try {
                        // The store's answer becomes the result code unchanged, so a non-zero
                        // value reaches the listener as the store sent it.
                        int response = service.isBillingSupported(API_VERSION, context.getPackageName(),
                                ITEM_TYPE_INAPP);
                        result = new BillingResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Setup successful." : "Error checking for billing v3 support.");
                    } catch (RemoteException e) {
                        result = new BillingResult(IABHELPER_REMOTE_EXCEPTION,
                                "RemoteException while setting up in-app billing.");
                    }
                }
                if (listener != null) {
                    listener.onSetupFinished(result);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls fail with BAD_STATE until onServiceConnected sets the service again.
                service = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the intent explicit, as bindService rejects implicit service
        // intents.
        intent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            // bindService can throw, for example a SecurityException, as well as return false;
            // both leave bound false.
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.w(TAG, "Failed to bind to the billing service", e);
        }
        if (!bound) {
            // Cleared so that dispose does not unbind a connection that was never bound. In this
            // case the listener is called at once on the caller's thread, not later.
            serviceConnection = null;
            if (listener != null) {
                listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
            }
        }
    }

    /**
     * Queries the owned products, and with querySkuDetails also the listings of those and of
     * moreSkus, on a background thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // The service calls block, so each query runs on its own new thread; queryInventory reads
        // the service once at its start.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                final BillingResult result = queryInventory(inventory, querySkuDetails, moreSkus);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed && listener != null) {
                            // The inventory is passed only when result.isSuccess() holds;
                            // otherwise the listener gets null beside the result.
                            listener.onQueryInventoryFinished(result,
                                    result.isSuccess() ? inventory : null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the store for the buy screen of the sku and starts it; the result comes back through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseFinishedListener listener, String extraData) {
        IInAppBillingService store = service;
        if (store == null) {
            postPurchaseFailure(listener, new BillingResult(IABHELPER_BAD_STATE, "Billing is not set up."));
            return;
        }
        try {
            Bundle buyIntentBundle = store.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                postPurchaseFailure(listener, new BillingResult(response, "Unable to buy item"));
                return;
            }
            // BUY_INTENT holds the PendingIntent of the store's buy screen, which is started below
            // through its IntentSender.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Saved before the screen starts, as handleActivityResult matches the later result
            // against them.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // An empty fill-in intent and zero flag values start the sender as it is.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Nothing was started, so the saved listener is dropped and no result will be matched
            // to it.
            purchaseListener = null;
            postPurchaseFailure(listener, new BillingResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."));
        } catch (RemoteException e) {
            postPurchaseFailure(listener, new BillingResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"));
        }
    }

    /**
     * Reports a flow that failed to launch once launchPurchaseFlow has returned, as its caller
     * finishes its launch steps before any result.
     */
    private void postPurchaseFailure(final PurchaseFinishedListener listener, final BillingResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(result, null);
            }
        });
    }

    /**
     * Returns true when the result belongs to the purchase flow started here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // E.g. a flow started with code 10001 ignores a result for code 5 and returns false,
        // leaving it to the caller's other handling; with no flow pending, every result is
        // ignored.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the callback so each flow reports once; a repeated result with the same
        // code then returns false.
        purchaseListener = null;

        BillingResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new BillingResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Only RESULT_OK with response 0 is checked as a purchase. RESULT_OK with any other
            // code passes the store's code on, RESULT_CANCELED becomes USER_CANCELLED, and any
            // other result code becomes UNKNOWN_PURCHASE_RESPONSE.
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                // The signature is checked over the raw JSON before it is parsed, so unverified
                // data never becomes a Purchase.
                if (!verifyPurchase(purchaseData, signature)) {
                    result = new BillingResult(IABHELPER_VERIFICATION_FAILED,
                            "Signature verification failed.");
                } else {
                    try {
                        purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                        result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } catch (JSONException e) {
                        result = new BillingResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new BillingResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new BillingResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new BillingResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        // Called directly on the thread that handed in the activity result, not through the
        // handler.
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes a purchase on a background thread; the listener may be null.
     */
    public void consume(final Purchase purchase, final ConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                IInAppBillingService store = service;
                if (store == null) {
                    result = new BillingResult(IABHELPER_BAD_STATE, "Billing is not set up.");
                } else {
                    try {
                        // The store consumes by the purchase token, which Purchase reads from
                        // token or else from purchaseToken.
                        int response = store.consumePurchase(API_VERSION, context.getPackageName(),
                                purchase.getToken());
                        result = new BillingResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku()
                                : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new BillingResult(IABHELPER_REMOTE_EXCEPTION,
                                "Remote exception while consuming sku " + purchase.getSku());
                    }
                }
                final BillingResult consumeResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConsumeFinished(purchase, consumeResult);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Unbinds the billing service; no listener is called afterwards.
     */
    public void dispose() {
        // Set first, so that a connection or inventory result still in flight sees it and is
        // dropped.
        disposed = true;
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                Log.w(TAG, "Failed to unbind the billing service", e);
            }
        }
        // Clearing the service makes later queries, launches and consumes fail with BAD_STATE.
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    private BillingResult queryInventory(Inventory inventory, boolean querySkuDetails,
            List<String> moreSkus) {
        IInAppBillingService store = service;
        if (store == null) {
            return new BillingResult(IABHELPER_BAD_STATE, "Billing is not set up.");
        }
        try {
            // Owned purchases are read first because querySkuDetails builds its sku list from
            // inventory.purchases.
            int response = queryPurchases(store, inventory);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new BillingResult(response, "Error refreshing inventory (querying owned items).");
            }
            // A failure in either step returns at once with its code, skipping any remaining pages
            // and the details query.
            if (querySkuDetails) {
                response = querySkuDetails(store, inventory, moreSkus);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new BillingResult(response, "Error refreshing inventory (querying prices of items).");
                }
            }
        } catch (RemoteException e) {
            return new BillingResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new BillingResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Adds every owned product whose signature verifies; the others are left out.
     */
    private int queryPurchases(IInAppBillingService store, Inventory inventory)
            throws RemoteException, JSONException {
        // A null token asks for the first page, and each response may carry a token for the next
        // one.
        String continuationToken = null;
        do {
            Bundle owned = store.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP,
                    continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (dataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            // The data and signature lists are paired by index.
            for (int i = 0; i < dataList.size(); i++) {
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification failed, purchase not added: " + dataList.get(i));
                }
            }
            // The loop ends when the token is absent or empty, so all pages are merged into one
            // inventory.
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(IInAppBillingService store, Inventory inventory, List<String> moreSkus)
            throws RemoteException, JSONException {
        // E.g. owning A with moreSkus [A, B] gives [A, B]: owned skus come first and duplicates
        // are skipped.
        ArrayList<String> skus = new ArrayList<String>(inventory.purchases.keySet());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // With nothing owned and no extra skus, the store is not asked at all.
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = store.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        // A missing DETAILS_LIST is a failure even when the code says OK, and is then reported as
        // BAD_RESPONSE.
        if (detailsList == null) {
            int response = getResponseCode(details);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : detailsList) {
            inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * A missing response code means OK, as the store leaves it out on success.
     */
    private int getResponseCode(Bundle bundle) {
        // Integer and Long codes both pass as Number, so 7 in either form gives 7; any other type,
        // such as a String, gives BAD_RESPONSE.
        Object code = bundle != null ? bundle.get("RESPONSE_CODE") : null;
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        Log.w(TAG, "Unexpected type for response code: " + code.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * True only when the signature is a valid SHA1withRSA signature of the data by the app's
     * public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Empty or null data or signature is refused before any crypto work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The public key is decoded from its Base64 X.509 form on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            // Only a signature over the exact UTF-8 bytes of the JSON verifies; any change to them
            // fails.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Purchase signature could not be verified", e);
            return false;
        }
    }
}
