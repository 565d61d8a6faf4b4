/*
 * Shows a cancellable dialog that sells reading access through OpenIAB in-app billing and reports
 * back to the caller through the activity result. initLayout reads the intent extras, shows the
 * dialog and starts billing setup. The setup listener queries the inventory for two one-off and
 * two recurrent SKUs, and the inventory listener builds one buy button for each SKU of the first
 * pair that is fully available. A button starts a purchase flow, and its result comes back through
 * onActivityResult into the helper and then to purchaseFinishedListener. isPurchaseInProcess is
 * shared by the buttons and that listener so that only one flow runs at a time.
 */
package ru.lanvivan.reader.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabException;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import ru.lanvivan.lib.util.Progressor;
import ru.lanvivan.lib.util.Task;
import ru.lanvivan.reader.R;
import ru.lanvivan.reader.billing.Security;
import ru.lanvivan.reader.logger.Logger;
import ru.lanvivan.reader.mixpanel.MixpanelEvent;
import ru.lanvivan.reader.mixpanel.MixpanelTracker;

public class PaymentScreen extends LanvivanActivity {

    private final Logger logger = Logger.getLogger(PaymentScreen.class);
    /**
     * Separate logger for billing-flow traces, so they can be filtered apart from this screen's
     * own messages.
     */
    private final Logger openIabLogger = Logger.getLogger("OPENIAB");

    /**
     * Intent extra that must hold the exact name of a SubscriptionInitiated.CONTEXT constant,
     * because parseIntent converts it with valueOf.
     */
    public static final String MIXPANEL_CONTEXT = "ru.lanvivan.reader.screens.PaymentScreen.paymentContext";
    public static final String CANCEL_TEXT = "ru.lanvivan.reader.screens.PaymentScreen.cancelText";
    public static final String SUBSCRIPTION_TEXT = "ru.lanvivan.reader.screens.PaymentScreen.subscriptionText";

    /**
     * Request code given to every purchase flow; onActivityResult forwards all results to the
     * helper, which picks out its own by this code.
     */
    private static final int RC_REQUEST = 92374;

    //information about product in app store
    private static final String SKU_SUBSCRIPTION_1MONTH = "lanvivan_reader_1month";
    /**
     * The one-off pair; it is offered only when both of its SKUs are available and the recurrent
     * pair is not.
     */
    private static final String SKU_SUBSCRIPTION_1YEAR = "lanvivan_reader_12month";
    /**
     * The recurrent pair, which is preferred and is never consumed after purchase (see
     * isSubscription).
     */
    private static final String SKU_SUBSCRIPTION_1MONTH_RECURRENT = "lanvivan_reader_1month_recurrent";
    private static final String SKU_SUBSCRIPTION_1YEAR_RECURRENT = "lanvivan_reader_year_recurrent";

    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = null;
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = null;
    private OpenIabHelper iabHelper = null;
    /**
     * Set by a buy button click and cleared at the start of purchaseFinishedListener, so a second
     * tap during a running flow does nothing.
     */
    private AtomicBoolean isPurchaseInProcess = new AtomicBoolean(false);
    private boolean isFromSettints;
    private LinearLayout buyItemsContainer = null;

    private AlertDialog dialog = null;
    private Button positiveButton = null;
    private TextView subscriptionTextView = null;
    private View dialogView = null;
    protected static final String IS_FROM_SETTINGS = "is_from_settings";
    private LinearLayout openiabConnectingToMarket = null;
    private LinearLayout openiabFailureLayout = null;
    private IabHelper.OnIabSetupFinishedListener iabSetupFinishedListener = null;
    private DialogInterface.OnCancelListener onCancelListener = null;
    private DialogInterface.OnClickListener onPositiveListener = null;
    private DialogInterface.OnDismissListener onDismissListener = null;

    private MixpanelEvent.SubscriptionInitiated.CONTEXT mixpanelContext = null;
    private String cancelText = null;
    private String subscriptionText = null;
    private TextView subscriptionRenewalTextView = null;


    @Override
    protected void initLayout(Bundle savedInstanceState) {
        // Every view used here lives inside the dialog's view, not in an activity content view.
        dialogView = View.inflate(this, R.layout.payment_screen, null);
        subscriptionTextView = (TextView) dialogView.findViewById(R.id.subscription_text);
        buyItemsContainer = (LinearLayout) dialogView.findViewById(R.id.buyLayoutContainer);
        openiabConnectingToMarket = (LinearLayout) dialogView.findViewById(R.id.subscription_openiab_connecting_layout);
        openiabFailureLayout = (LinearLayout) dialogView.findViewById(R.id.subscription_openiab_failure_layout);
        subscriptionRenewalTextView = (TextView) dialogView.findViewById(R.id.subscriptionRenewalTextView);

        // Must run before the two setText calls, because subscriptionText and cancelText are only
        // filled in here.
        parseIntent(getIntent());

        subscriptionTextView.setText(subscriptionText);

        // Back press or touch outside reports RESULT_CANCELED and closes the screen.
        onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sendCancelResultAndFinish();

            }
        };

        onPositiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendCancelResultAndFinish();

            }
        };

        // Runs on any dismissal, including dialog.dismiss() in purchaseFinishedListener, so that
        // path also goes through sendCancelResultAndFinish.
        onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sendCancelResultAndFinish();

            }
        };

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.subscription_dialog_title)
                .setView(dialogView)
                .setCancelable(true)
                .setOnCancelListener(onCancelListener)
                .setPositiveButton(R.string.cancel, onPositiveListener)
                .create();

        dialog.setOnDismissListener(onDismissListener);

        dialog.show();
        // The button only exists once the dialog has been shown, so this lookup has to come after
        // show().
        positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setText(cancelText);

        // Must run before startSetup, because the listener field is passed by value and would
        // still be null otherwise.
        initOpenIABListeners();

        OpenIabHelper.Options options = new OpenIabHelper.Options();
        options.verifyMode = 1;
        options.checkInventory = false;

        iabHelper = new OpenIabHelper(this, options);
        // Setup is asynchronous, and the connecting layout stays visible until one of the
        // listeners hides it.
        iabHelper.startSetup(iabSetupFinishedListener);
    }

    private void initOpenIABListeners() {
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {
                openIabLogger.debug("Query inventory finished.");

                // Is it a failure?
                if (result.isFailure()) {
                    openIabLogger.debug("Failed to query inventory: " + result);
                    hideProgressBar();
                    showOpenIABFailureLayout();
                    return;
                }

                openIabLogger.debug("Query inventory was successful.");

                // consume everything that is not a subscription
                for (Purchase purchase : inventory.getAllPurchases()) {
                    if (!"subs".equals(purchase.getItemType())) {
                        try {
                            iabHelper.consume(purchase);
                        } catch (IabException e) {
                            openIabLogger.error("Consuming exception", e);
                        }
                    }
                }

                openIabLogger.debug("Initial inventory query finished; enabling main UI.");

                // Each pair needs both of its SKUs. For example, if the store lists both one-off
                // SKUs but only the recurrent month SKU, the recurrent check fails and one-off
                // buttons are built.
                Set<String> availableSkus = inventory.getAvailableSkus();
                boolean isSubscriptionPurchasesAvialable = isSubscriptionPurchasesAvailable(availableSkus);
                boolean isSimplePurchasesAvialable = isSimplePurchasesAvailable(availableSkus);
                if (isSubscriptionPurchasesAvialable) {
                    createPurchaseViews(inventory, true);
                } else if (isSimplePurchasesAvialable) {
                    createPurchaseViews(inventory, false);
                } else {
                    // With neither pair available, the progress is hidden and an empty button
                    // container is shown, so the user sees only the cancel button.
                    hideProgressBar();
                    showButtonsAndHideProgressBar();
                    return;
                }
                hideProgressBar();
                showButtonsAndHideProgressBar();


            }
        };

        purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                // Cleared on every outcome, so the user can tap a buy button again after a failed
                // or cancelled flow.
                isPurchaseInProcess.compareAndSet(true, false);
                int resultCode = RESULT_CANCELED;
                // A null purchase skips all handling below and only sets RESULT_CANCELED.
                if (info != null) {
                    if (result.isSuccess()) {
                        logger.info("purchase was successfully sent to server");
                        logProductActivity(info.getSku(), "sent purchase request");
                        String jsonData = info.getOriginalJson();
                        if (jsonData != null) {
                            // The signature is checked over the raw order JSON; only a verified
                            // purchase is tracked as successful and triggers a sync.
                            boolean verifiedResultCode = Security.verify(jsonData, info.getSignature());
                            if (verifiedResultCode) {
                                MixpanelEvent.SUBSCRIPTION_TYPE type = getType(info.getSku());
                                trackSuccessfulSubscription(type);

                                // if the user has subscribed but has no Internet connection,
                                // we must provide feedback
                                if (!app.isNetworkAvailable()) {
                                    showPaymentError(getString(R.string.error_internet_unavailable));
                                    return;
                                }
                                // The sync runs as a background Task so the UI thread is not
                                // blocked.
                                new Task("sync_after_payment") {

                                    @Override
                                    public boolean perform(Progressor progressor) {
                                        app.sync();
                                        return false;
                                    }
                                }.launch();

                                resultCode = RESULT_OK;

                            }

                            // Runs whether or not verification passed: one-off SKUs are consumed,
                            // then the dialog is dismissed, which also fires onDismissListener.
                            try {
                                if (!isSubscription(info.getSku())) {
                                    iabHelper.consume(info);
                                }
                                dialog.dismiss();
                                finish();
                                return;
                            } catch (IabException e) {
                                showPaymentError(e.getMessage());
                            }
                        }
                    } else {
                        // The toast carries the store response code, while the failure analytics
                        // event carries the result message.
                        logger.info("purchase failed");
                        String response = "Request purchase returned " + result.getResponse();
                        showPaymentError(response);
                        MixpanelTracker.getInstance(PaymentScreen.this).trackEvent(new MixpanelEvent.SubscriptionFailed(MixpanelEvent.SubscriptionFailed.PAYMENT_METHOD.Android, result.getMessage()));
                        logProductActivity(info.getSku(), response);
                    }
                }

                // Reached for a null purchase, a failed result, null order JSON or a consume
                // exception.
                setResult(resultCode);


                openIabLogger.debug("Purchase finished");
            }
        };

        iabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                openIabLogger.debug("Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    openIabLogger.debug("Problem setting up in-app billing: " + result);
                    // UI changes are posted to the main thread before the failure layout is shown.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            hideProgressBar();
                            showOpenIABFailureLayout();
                        }
                    });
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                openIabLogger.debug("Setup successful. Querying inventory.");
                String[] skuList = {SKU_SUBSCRIPTION_1MONTH, SKU_SUBSCRIPTION_1YEAR};
                String[] rSkuList = {SKU_SUBSCRIPTION_1MONTH_RECURRENT, SKU_SUBSCRIPTION_1YEAR_RECURRENT};
                // Asks for SKU details as well, with the one-off list queried as in-app items and
                // the recurrent list as subscriptions, which the button prices rely on.
                iabHelper.queryInventoryAsync(true, Arrays.asList(skuList), Arrays.asList(rSkuList), mGotInventoryListener);
            }
        };
    }

    /**
     * Only the recurrent SKUs count; both one-off SKUs return false and are consumed after
     * purchase.
     */
    private boolean isSubscription(String sku) {
        return sku.equals(SKU_SUBSCRIPTION_1YEAR_RECURRENT) || sku.equals(SKU_SUBSCRIPTION_1MONTH_RECURRENT);
    }

    private void createPurchaseViews(Inventory inventory, boolean isSubscriptions) {
        // A HashSet, so the order of the two buttons does not follow the order in which they are
        // added.
        Set<String> availableSkuList = new HashSet<String>(2);
        if (isSubscriptions) {
            availableSkuList.add(SKU_SUBSCRIPTION_1MONTH_RECURRENT);
            availableSkuList.add(SKU_SUBSCRIPTION_1YEAR_RECURRENT);
            // The renewal notice is shown only for recurrent offers.
            showSubscriptionRenewalText();
        } else {
            availableSkuList.add(SKU_SUBSCRIPTION_1MONTH);
            availableSkuList.add(SKU_SUBSCRIPTION_1YEAR);
        }

        // Cleared first so a repeated inventory callback does not add duplicate buttons.
        buyItemsContainer.removeAllViews();
        for (String sku : availableSkuList) {
            LinearLayout purchaseItemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.purchase_item, null);
            querySkuDetailsAndSetLayout(inventory, sku, isSubscriptions, purchaseItemLayout);
            buyItemsContainer.addView(purchaseItemLayout);
        }
    }

    private void showSubscriptionRenewalText() {
        subscriptionRenewalTextView.setVisibility(View.VISIBLE);

    }

    private boolean isSubscriptionPurchasesAvailable(Set<String> availableSkus) {
        return availableSkus.contains(SKU_SUBSCRIPTION_1MONTH_RECURRENT) && availableSkus.contains(SKU_SUBSCRIPTION_1YEAR_RECURRENT);
    }

    private boolean isSimplePurchasesAvailable(Set<String> availableSkus) {
        return availableSkus.contains(SKU_SUBSCRIPTION_1MONTH) && availableSkus.contains(SKU_SUBSCRIPTION_1YEAR);
    }

    /**
     * Only the recurrent year SKU maps to year; every other SKU, including both one-off SKUs, maps
     * to month.
     */
    private MixpanelEvent.SUBSCRIPTION_TYPE getType(String sku) {
        MixpanelEvent.SUBSCRIPTION_TYPE type;
        if (sku.equals(SKU_SUBSCRIPTION_1MONTH_RECURRENT)) {
            type = MixpanelEvent.SUBSCRIPTION_TYPE.month;
        } else if (sku.equals(SKU_SUBSCRIPTION_1YEAR_RECURRENT)) {
            type = MixpanelEvent.SUBSCRIPTION_TYPE.year;
        } else {
            type = MixpanelEvent.SUBSCRIPTION_TYPE.month;
        }
        return type;
    }

    private void showButtonsAndHideProgressBar() {
        // Only makes the button container visible; the connecting layout is hidden separately by
        // hideProgressBar.
        buyItemsContainer.setVisibility(View.VISIBLE);
    }


    private void hideProgressBar() {
        openiabConnectingToMarket.setVisibility(View.GONE);
    }


    private void showOpenIABFailureLayout() {
        openiabFailureLayout.setVisibility(View.VISIBLE);
    }

    private void showPaymentError(final String msg) {
        // The message is appended to the localized error label after " :".
        Toast.makeText(PaymentScreen.this, getString(R.string.error) + " :" + msg, Toast.LENGTH_LONG).show();
    }

    private void querySkuDetailsAndSetLayout(Inventory inventory, final String sku, final boolean isSubscription, LinearLayout layout) {

        // Assumes details exist for this SKU; callers pass only SKUs that the availability checks
        // found in the inventory.
        SkuDetails skuDetails = inventory.getSkuDetails(sku);
        Button buyButton = (Button) layout.findViewById(R.id.purchaseItemBuyButton);
        // Returns null only for an unknown SKU, and callers pass only the four known SKUs.
        String skuTitle = getSkuTitleForButton(sku, skuDetails.getPrice());

        assert skuTitle != null;

        buyButton.setText(skuTitle);

        final MixpanelEvent.SUBSCRIPTION_TYPE type = getType(sku);

        buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // compareAndSet lets only the first of several quick taps start a flow; the rest
                // are ignored until purchaseFinishedListener resets the flag.
                if (isPurchaseInProcess.compareAndSet(false, true)) {
                    // The initiation event is sent only when the caller supplied a context extra.
                    if (mixpanelContext != null) {
                        MixpanelTracker.getInstance(PaymentScreen.this).trackEvent(new MixpanelEvent.SubscriptionInitiated(type, MixpanelEvent.SubscriptionInitiated.PAYMENT_METHOD.Android, mixpanelContext));
                    }

                    // Recurrent SKUs use the subscription flow and one-off SKUs use the plain
                    // in-app flow, with the same request code and listener.
                    if (isSubscription) {
                        iabHelper.launchSubscriptionPurchaseFlow(PaymentScreen.this, sku, RC_REQUEST, purchaseFinishedListener);
                    } else {
                        iabHelper.launchPurchaseFlow(PaymentScreen.this, sku, RC_REQUEST, purchaseFinishedListener);
                    }
                }

            }
        });
    }

    private String getSkuTitleForButton(String sku, String price) {
        // Both SKUs of a period share one localized label, which is formatted with the store's
        // price string.
        if (sku.equals(SKU_SUBSCRIPTION_1MONTH) || sku.equals(SKU_SUBSCRIPTION_1MONTH_RECURRENT)) {
            return getString(R.string.one_month_subscription_price_from_store, price);
        } else if (sku.equals(SKU_SUBSCRIPTION_1YEAR) || sku.equals(SKU_SUBSCRIPTION_1YEAR_RECURRENT)) {
            return getString(R.string.one_year_subscription_price_from_store, price);
        }

        return null;
    }


    private void logProductActivity(String item, String message) {
        logger.log(item + ":" + message);
    }

    private void trackSuccessfulSubscription(MixpanelEvent.SUBSCRIPTION_TYPE type) {
        MixpanelTracker.getInstance(PaymentScreen.this).trackEvent(new MixpanelEvent.SubscriptionSuccessful(type, MixpanelEvent.SubscriptionSuccessful.PAYMENT_METHOD.Android));
    }

    private void parseIntent(Intent intent) {
        // Missing text extras fall back to string resources, so both texts are non-null after this
        // method.
        isFromSettints = intent.getBooleanExtra(IS_FROM_SETTINGS, false);

        subscriptionText = intent.getStringExtra(SUBSCRIPTION_TEXT);
        subscriptionText = subscriptionText != null ? subscriptionText : getResources().getString(R.string.subscription_text);

        cancelText = intent.getStringExtra(CANCEL_TEXT);
        cancelText = cancelText != null ? cancelText : getResources().getString(R.string.cancel);

        String mixpanelContextStr = intent.getStringExtra(MIXPANEL_CONTEXT);
        // An absent or empty context leaves mixpanelContext null, which turns off all
        // context-based tracking on this screen.
        if (!TextUtils.isEmpty(mixpanelContextStr)) {
            // An unknown name throws IllegalArgumentException here and stops initLayout.
            mixpanelContext = MixpanelEvent.SubscriptionInitiated.CONTEXT.valueOf(mixpanelContextStr);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposes the helper only after setup has completed; if setup is still pending or never
        // started, the helper is left alone.
        if (iabHelper != null && iabHelper.isSetupDone()) iabHelper.dispose();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs every time the activity resumes, not only on first display, so returning from a
        // purchase flow can send the event again.
        if (mixpanelContext != null) {
            sendMixpanelTrack();
        }
    }

    private void sendMixpanelTrack() {
        MixpanelEvent event;
        // Only the book_start and preview contexts have a shown-screen event; any other context
        // sends nothing.
        switch (mixpanelContext) {
            case book_start:
                event = new MixpanelEvent.PaidBookNoteShown();
                break;
            case preview:
                event = new MixpanelEvent.PleaseSubscribeScreenShown();
                break;
            default:
                return;
        }
        MixpanelTracker.getInstance(PaymentScreen.this).trackEvent(event);
    }

    private void sendCancelResultAndFinish() {
        // Sets the cancel result before finishing; every dialog listener uses this path.
        setResult(RESULT_CANCELED);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        openIabLogger.debug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper recognises results for its own request code and then calls
        // purchaseFinishedListener; any other result goes to the superclass.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            openIabLogger.debug("onActivityResult handled by IABUtil.");
        }
    }
}
