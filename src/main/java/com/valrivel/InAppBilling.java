/*
 * Wraps a Google Play BillingClient for in-app products: it connects on construction, and once
 * setup succeeds it queries product details and existing purchases. Each purchase list, whether
 * from a query or from a purchase update, goes through processPurchases. That method posts per-SKU
 * states into LiveData, tells the PurchaseListener about completed purchases, and then consumes
 * consumable SKUs or acknowledges the rest. Product details are fetched into per-SKU LiveData and
 * fetched again when an observer becomes active more than four hours after the last good query.
 * getInstance keeps one shared instance, and resume queries purchases again when the host resumes
 * and no purchase flow is running.
 */
package com.valrivel;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

public class InAppBilling implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener
{
    /**
     * Gates most logging; the mixed-purchase error log and the listener calls do not depend on it.
     */
    private final static Boolean debug = Boolean.FALSE;

    /**
     * Set by the setup callback and cleared on disconnect; resume only refreshes while it is true.
     */
    private boolean connected = false;
    private final BillingClient billingClient;
    private final List<String> skus;
    private final Set<String> consumableSkus;
    private final Map<String, MutableLiveData<SkuState>> skuStates;
    private final Map<String, MutableLiveData<SkuDetails>> skuDetailsMap;
    /**
     * Purchases whose consume call is still outstanding, so processing the same purchase again
     * does not consume it twice; entries leave in onConsumeResponse.
     */
    private final Set<Purchase> consumingPurchases;
    /**
     * Set to true after a successful launchBillingFlow and cleared in onPurchasesUpdated; resume
     * reads it to decide whether to skip a refresh.
     */
    private final MutableLiveData<Boolean> purchaseInProgress;
    /**
     * Starts four hours in the past so the first active details observer always queries: at
     * elapsedRealtime 10000 ms, 10000 - (-14400000) = 14410000, which exceeds the 14400000 ms
     * window.
     */
    private long lastRefreshTime = -4 * 60 * 60 * 1000L;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile InAppBilling instance;

    private PurchaseListener listener = null;

    private static enum SkuState
    {
        // User has not yet made a purchase for this SKU.
        SKU_STATE_UNPURCHASED,
        // We have a pending transaction for the SKU.
        SKU_STATE_PENDING,
        // User has purchased this SKU, and we have not yet acknowledged the transaction.
        SKU_STATE_PURCHASED,
        // User has purchased this SKU, and we have acknowledged the transaction.
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED;
    }

    public InAppBilling(Context appContext, String[] iapItems, String[] consumables, PurchaseListener listener)
    {
        // A null item array leaves no SKUs, so querySkuDetails does nothing and every SKU lookup
        // misses.
        this.skus = iapItems == null ? new ArrayList<String>() : Arrays.asList(iapItems);
        this.skuStates = new HashMap<>();
        this.skuDetailsMap = new HashMap<>();
        this.consumingPurchases = new HashSet<>();
        this.purchaseInProgress = new MutableLiveData<>();
        consumableSkus = new HashSet<>();
        if (consumables != null)
        {
            consumableSkus.addAll(Arrays.asList(consumables));
        }
        this.listener = listener;
        // The client reports purchases to onPurchasesUpdated with pending purchases enabled;
        // startConnection reports to onBillingSetupFinished.
        billingClient = BillingClient.newBuilder(appContext)
            .setListener(this)
            .enablePendingPurchases()
            .build();
        billingClient.startConnection(this);
        // initialize uses setValue, which LiveData allows only on the main thread, so the
        // constructor must run there.
        initialize();
    }

    static public InAppBilling getInstance(Context appContext, String[] iapItems, String[] consumables, PurchaseListener listener)
    {
        // Only the first call's context and SKU arrays are used; later calls keep that instance
        // and only replace its listener.
        if (instance == null)
        {
            synchronized (InAppBilling.class)
            {
                if (instance == null)
                {
                    instance = new InAppBilling(appContext, iapItems, consumables, listener);
                }
            }
        }
        else
        {
            // keep the existing instance but update its listener
            instance.listener = listener;
        }
        return(instance);
    }

    private void initialize()
    {
        // Create a state holder and a details holder for each of the SKUs.
        initSkuLiveData(skus);
        // Initialize purchase in progress; starts as false.
        this.purchaseInProgress.setValue(false);
    }

    private void setSkuState(String sku, SkuState newSkuState)
    {
        // Uses postValue so it can run on billing callback threads; SKUs not given to the
        // constructor are ignored.
        MutableLiveData<SkuState> skuStateLiveData = skuStates.get(sku);
        if (skuStateLiveData == null) {
            if(debug) Log.e("MyLog", "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console.");
        } else {
            skuStateLiveData.postValue(newSkuState);
        }
    }

    private void initSkuLiveData(List<String> skuList)
    {
        for(String sku : skuList)
        {
            MutableLiveData<SkuState> skuState = new MutableLiveData<>();
            // Each SKU gets a details holder whose onActive queries all SKUs again when the last
            // successful query is older than four hours. The time is set before querying, so
            // several observers that become active together query once.
            MutableLiveData<SkuDetails> details = new MutableLiveData<SkuDetails>()
            {
                @Override
                protected void onActive()
                {
                    if (SystemClock.elapsedRealtime() - lastRefreshTime > (4 * 60 * 60 * 1000L))
                    {
                        lastRefreshTime = SystemClock.elapsedRealtime();
                        if(debug) Log.v("MyLog", "Skus not fresh, requerying");
                        querySkuDetails();
                    }
                }
            };
            skuStates.put(sku, skuState);
            skuDetailsMap.put(sku, details);
        }
    }

    /**
     * skuList is the full SKU list after a purchase query and null after a purchase update, so
     * only a query resets SKUs missing from the results to unpurchased.
     */
    private void processPurchases(List<Purchase> purchasesList, List<String> skuList)
    {
        // currentPurchases collects every known SKU found in the purchases.
        Set<String> currentPurchases = new HashSet<>();
        if(purchasesList != null)
        {
            for(Purchase purchase : purchasesList)
            {
                for(String sku : purchase.getSkus())
                {
                    MutableLiveData<SkuState> liveState = skuStates.get(sku);
                    if(liveState == null)
                    {
                        if(debug) Log.e("MyLog", "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console.");
                    }
                    else
                    {
                        // Only SKUs known to the constructor count here; the listener fires on
                        // every processing pass, so each refresh repeats it for purchases still
                        // held.
                        currentPurchases.add(sku);
                        // 1: purchased; pending and unspecified purchases grant nothing yet
                        if (listener != null && purchase.getPurchaseState() == 1)
                        {
                            listener.onSkuPurchased(sku);
                        }
                    }
                }
                int purchaseState = purchase.getPurchaseState();
                // Posts state for every SKU of the purchase before consuming or acknowledging; the
                // later callbacks move it to unpurchased or acknowledged.
                applyPurchaseState(purchase);
                // 1: purchased
                if(purchaseState == 1)
                {
                    // A purchase must hold either only consumable or only non-consumable SKUs;
                    // a mixture is logged and treated as non-consumable.
                    boolean isConsumable = false;
                    // Example: for SKUs [c, n] with only c consumable, c sets the flag, then n
                    // finds it set, logs and clears it, so the purchase is acknowledged.
                    for (String sku : purchase.getSkus())
                    {
                        if (consumableSkus.contains(sku))
                        {
                            isConsumable = true;
                            continue;
                        }
                        if (isConsumable)
                        {
                            Log.e("MyLog", "Purchase cannot contain a mixture of consumableand non-consumable items: " + purchase.getSkus().toString());
                            isConsumable = false;
                            break;
                        }
                    }
                    if (isConsumable)
                    {
                        consumePurchase(purchase);
                    }
                    else
                    {
                        // Purchases that are already acknowledged need no call; the callback marks
                        // each SKU acknowledged on success.
                        if (!purchase.isAcknowledged())
                        {
                            InAppBilling iap = InAppBilling.this;
                            billingClient.acknowledgePurchase(
                                AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build(),
                                acknowledgeResponse -> iap.onAcknowledgeResponse(purchase, acknowledgeResponse));
                        }
                    }
                }
            }
        }
        else
        {
            if(debug) Log.d("MyLog", "Empty purchase list.");
        }
        // Clear purchase states for SKUs for which there is no record of purchase
        if (skuList != null)
        {
            for (String sku : skuList)
            {
                if (!currentPurchases.contains(sku))
                {
                    setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
                }
            }
        }
    }

    private void querySkuDetails()
    {
        // Requests details for all SKUs as in-app products; results arrive in
        // onSkuDetailsResponse.
        if(this.skus != null && !this.skus.isEmpty())
        {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType("inapp")
                .setSkusList(this.skus)
                .build();
            this.billingClient.querySkuDetailsAsync(params, this);
        }
    }

    private void onConsumeResponse(Purchase purchase, BillingResult result, String outToken)
    {
        // Removed before the result is checked, so a failed consume can be retried the next time
        // purchases are processed.
        consumingPurchases.remove(purchase);
        // Success returns every SKU of the purchase to unpurchased so it can be bought again.
        if(result.getResponseCode() == 0)
        {
            if(debug) Log.d("MyLog", "Consumption successful. Delivering entitlement.");
            for (String sku : purchase.getSkus())
            {
                // Record successful consumption to update local persistence and post
                // update to observers.
                setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
            }
        }
        else
        {
            if(debug) Log.e("MyLog", "Error while consuming: " + result.getDebugMessage());
        }
        if(debug) Log.d("MyLog", "End consumption flow.");
    }

    private void consumePurchase(Purchase purchase)
    {
        // weak check to make sure we're not already consuming
        // the purchase
        if(consumingPurchases.contains(purchase))
        {
            return;
        }
        // Added before the async call, so a second processing pass during that call returns early
        // above.
        consumingPurchases.add(purchase);
        // Generating a new variable to bring back consume result
        InAppBilling IAP = this;
        String t = purchase.getPurchaseToken();
        ConsumeParams p = ConsumeParams.newBuilder().setPurchaseToken(t).build();
        billingClient.consumeAsync(p, (result, token) -> IAP.onConsumeResponse(purchase, result, token));
    }

    /**
     * Maps the purchase state to a SkuState for each known SKU: 0 to unpurchased, 2 to pending,
     * and 1 to purchased or, once acknowledged, purchased-and-acknowledged. Other values post
     * nothing.
     */
    private void applyPurchaseState(Purchase purchase)
    {
        for(String sku : purchase.getSkus())
        {
            MutableLiveData<SkuState> skuState = skuStates.get(sku);
            if(skuState != null)
            {
                switch(purchase.getPurchaseState())
                {
                    // unspecified
                    case 0:
                        skuState.postValue(SkuState.SKU_STATE_UNPURCHASED);
                        break;
                    // pending
                    case 2:
                        skuState.postValue(SkuState.SKU_STATE_PENDING);
                        break;
                    // purchased
                    case 1:
                        if(purchase.isAcknowledged())
                        {
                            skuState.postValue(SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                        }
                        else
                        {
                            skuState.postValue(SkuState.SKU_STATE_PURCHASED);
                        }
                        break;
                    default:
                        if(debug) Log.e("MyLog", "Purchase in unknown state: " + purchase.getPurchaseState());
                }
            }
            else
            {
                if(debug) Log.e("MyLog", "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console.");
            }
        }
    }

    // Listener for SKU details queries
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
    {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // Code 0 posts each returned SkuDetails to its SKU's holder; the listed error codes and
        // all others are only logged.
        switch(responseCode)
        {
            case 0:
                if(debug) Log.i("MyLog", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                if(skuDetailsList == null || skuDetailsList.isEmpty())
                {
                    if(debug) Log.e("MyLog", "onSkuDetailsResponse: "
                        + "Found null or empty SkuDetails. "
                        + "Check to see if the SKUs you requested are correctly published "
                        + "in the Google Play Console.");
                }
                else
                {
                    for(SkuDetails skuDetails : skuDetailsList)
                    {
                        String sku = skuDetails.getSku();
                        MutableLiveData<SkuDetails> detailsMutableLiveData = skuDetailsMap.get(sku);
                        if(detailsMutableLiveData != null)
                        {
                            detailsMutableLiveData.postValue(skuDetails);
                        }
                        else
                        {
                            if(debug) Log.e("MyLog", "Unknown sku: " + sku);
                        }
                    }
                }
                break;
            case -1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if(debug) Log.e("MyLog", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case 1:
                if(debug) Log.i("MyLog", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                if(debug) Log.wtf("MyLog", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
        }
        // A successful query restarts the four-hour window; any failure moves the stamp back four
        // hours, so the next active observer queries again.
        lastRefreshTime = (responseCode == 0) ? SystemClock.elapsedRealtime() : -4 * 60 * 60 * 1000L;
    }

    // Listener for purchase updates
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        int responseCode = billingResult.getResponseCode();
        // Code 0 with a list processes the purchases without resetting SKUs absent from it; codes
        // 7 and 5 are only logged, and any other code is passed to the listener's onError.
        switch(responseCode)
        {
            case 0:
                if(purchases != null)
                {
                    processPurchases(purchases, null);
                    return;
                }
                else
                {
                    if(debug) Log.d("MyLog", "Null Purchase List Returned from OK response!");
                }
                break;
            case 7:
                if(debug) Log.i("MyLog", "onPurchasesUpdated: The user already owns this item");
                break;
            case 5:
                if(debug) Log.e("MyLog", "onPurchasesUpdated: Developer error means that Google Play "
                                + "does not recognize the configuration. If you are just getting started, "
                                + "make sure you have configured the application correctly in the "
                                + "Google Play Console. The SKU product ID must match and the APK you "
                                + "are using must be signed with release keys."
                );
                break;
            default:
                if(debug) Log.d("MyLog", "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
                if (listener != null)
                {
                    listener.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
                break;
        }
        // Clears the in-progress flag so resume may refresh purchases again.
        purchaseInProgress.postValue(false);
    }

    /**
     * Callback of refreshPurchases; on success the full SKU list is passed, so SKUs without a
     * purchase are reset to unpurchased.
     */
    private void onPurchasesQueried(BillingResult result, List purchaseList)
    {
        if (result.getResponseCode() == 0)
        {
            processPurchases(purchaseList, skus);
        }
        else
        {
            if (debug) Log.e(
                    "MyLog",
                    "Problem getting purchases: " + result.getDebugMessage());
        }
    }

    private void onAcknowledgeResponse(Purchase purchase, BillingResult result)
    {
        // A failure leaves the SKU in the purchased state, and the next processing pass tries to
        // acknowledge it again.
        if (result.getResponseCode() == 0)
        {
             // Update purchase state to post
             for (String sku : purchase.getSkus())
             {
                setSkuState(sku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
             }
        }
    }

    // Billing Client Listener
    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        if(debug) Log.d("MyLog", "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // Code 0 marks the client connected and loads details and purchases; any other code goes
        // to the listener's onError.
        if(responseCode == 0)
        {
            connected = true;
            querySkuDetails();
            refreshPurchases();
        }
        else
        {
            if (listener != null)
            {
                listener.onError(responseCode, debugMessage);
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected()
    {
        // While this is false, resume skips refreshing purchases.
        this.connected = false;
    }

    public void launchPurchaseFlow(Activity activity, String sku)
    {
        // sku must be one given to the constructor, since the map result is dereferenced directly.
        // Details stay null until a details query succeeds, and until then the flow is not
        // launched.
        SkuDetails skuDetails = skuDetailsMap.get(sku).getValue();
        if(skuDetails != null)
        {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setSkuDetails(skuDetails);
            BillingResult billingResult = billingClient.launchBillingFlow(activity, builder.build());
            if(billingResult.getResponseCode() == 0)
            {
                // Marks a flow as running so resume skips its refresh until onPurchasesUpdated
                // clears the flag.
                purchaseInProgress.postValue(true);
            }
            else
            {
                if(debug) Log.e("MyLog", "Billing failed: + " + billingResult.getDebugMessage());
            }
        }
        else
        {
            if(debug) Log.e("MyLog", "SkuDetails not found for: " + sku);
        }
    }

    // go list previous purchases
    public void refreshPurchases()
    {
        InAppBilling iap = this;
        // Results arrive in onPurchasesQueried through the lambda.
        this.billingClient.queryPurchasesAsync("inapp", (result, list) -> iap.onPurchasesQueried(result, list));
        if(debug) Log.d("MyLog", "Refreshing purchases started.");
    }

    // Lifecycle
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume()
    {
        if(debug) Log.d("MyLog", "ON_RESUME");
        // this just avoids an extra purchase refresh after calling a billing flow
        Boolean progress = purchaseInProgress.getValue();
        // A null flag counts as no flow running.
        if(connected && (progress == null || !progress))
        {
            refreshPurchases();
        }
    }

    public boolean isConnected()
    {
        return(connected);
    }

    /**
     * onSkuPurchased receives each known SKU of a purchased purchase; onError receives the
     * response codes, with their debug messages, from failed setup and from purchase updates.
     */
    public interface PurchaseListener
    {
        void onSkuPurchased(String sku);
        void onError(int code, String message);
    }
}
