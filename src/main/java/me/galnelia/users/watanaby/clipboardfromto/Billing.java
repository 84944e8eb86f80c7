/*
 * Talks to the Play billing library to learn whether the single one-time product myProductId is
 * owned. It writes the answer to preferences as "Y" or "N" and then asks the ad controller to
 * refresh. Each start method builds a fresh client and connects; a good setup fetches the
 * product's details, and the startPurchase flag then chooses between launching the purchase flow
 * and querying existing purchases. Both routes end with a scan of a purchase list for a PURCHASED
 * entry of the product, and a new purchase is also acknowledged. Error toasts appear only when
 * showMessage is set, except user cancellation, which always shows one.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Billing implements BillingClientStateListener, PurchasesUpdatedListener,
      AcknowledgePurchaseResponseListener, PurchasesResponseListener, ProductDetailsResponseListener
{
   private static final String logTag = "Billing";
   private static final String myProductId = "remove_ad";
   private BillingClient billingClient;
   /**
    * True between a successful setup and a disconnect or endConnection; endConnection closes the
    * client only while this is set.
    */
   boolean connectionEnable = false;
   /**
    * Gates error and success toasts; cancellation toasts are shown regardless.
    */
   boolean showMessage = false;
   MainActivity act;
   BillingResult billingResult;
   ProductDetails myProductDetails;
   boolean startPurchase;    // beginPurchaseProcedure will be called at true, else queryPurchase will be called
   /**
    * Counts disconnects over this object's life and is never reset, so at most two reconnect
    * attempts are ever made.
    */
   private int disconnectCount = 0;

   //-----------------------------------------------------
   Billing(MainActivity mainAct) {
      act = mainAct;
   }

   //-----------------------------------------------------
   void startPurchaseConnection(){
      // Must be set before connecting, because onProductDetailsResponse reads it after the
      // asynchronous setup to pick the path.
      startPurchase = true;
      // A new client is built on every call and replaces the field; the listener given here
      // receives onPurchasesUpdated from the purchase flow.
      billingClient = BillingClient.newBuilder(act).setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build();
      billingClient.startConnection(this);
   }

   //-----------------------------------------------------
   void startQueryConnection() {
      // False sends the later product-details callback to queryPurchase instead of the purchase
      // flow.
      startPurchase = false;
      billingClient = BillingClient.newBuilder(act).setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build();
      billingClient.startConnection(this);
   }

   //-----------------------------------------------------
   @Override
   public void onBillingSetupFinished(BillingResult billingResult) {
      int responseCode = billingResult.getResponseCode();
      // Product details are needed on both paths: the purchase flow is built from them, and the
      // query path runs only once they are found.
      if (responseCode == BillingClient.BillingResponseCode.OK) {
         connectionEnable = true;
         QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(ImmutableList.of(
               QueryProductDetailsParams.Product.newBuilder()
                  .setProductId(myProductId)
                  .setProductType(BillingClient.ProductType.INAPP)
                  .build()))
            .build();
         billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
      } else {
         connectionEnable = false;
         if (showMessage) MyToast.show(act, "Billing: " +getResponseStr(responseCode), Toast.LENGTH_LONG);
      }
   }

   @Override
   public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
      // Cleared first so a stale value never survives a reply that lacks the product; in that case
      // neither path is started.
      myProductDetails = null;
      if (!productDetailsList.isEmpty()) {
         for (ProductDetails productDetails : productDetailsList) {
            if (productDetails.getProductId().equals(myProductId)) {
               myProductDetails = productDetails;
               if (startPurchase){
                  beginPurchaseProcedure();
               } else {
                  queryPurchase();
               }
               // Only the first matching entry starts a path.
               return;
            }
         }
      }
   }

   //- -----------------------------------------------------
   @Override
   public void onBillingServiceDisconnected() {
      connectionEnable = false;
      // Pre-increment: the first disconnect makes the count 1 and the second makes it 2, both
      // retried; the third makes it 3 and no retry follows.
      if (++disconnectCount < 3) {
         // Retry connect
         billingClient.startConnection(this);
      }
   }

   //-----------------------------------------------------
   void beginPurchaseProcedure(){
      // Until onPurchasesUpdated writes Y or N, the cleared state makes updateView hide the ad and
      // start a query.
      Conf.setRemoveAdStateToPreference(act, "");

      if (myProductDetails != null){
         ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
               ImmutableList.of(
                     BillingFlowParams.ProductDetailsParams.newBuilder()
                           .setProductDetails(myProductDetails)
                           .build()
               );
         BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
               .setProductDetailsParamsList(productDetailsParamsList)
               .build();
         // This is only the launch status; the purchase outcome arrives later in
         // onPurchasesUpdated.
         billingResult = billingClient.launchBillingFlow(act, billingFlowParams);
      } else {
         MyToast.show(act, "Cannot get ProductDetails", Toast.LENGTH_LONG);
      }
   }

   // ------------------------------------------------
   // for purchase
   @Override
   public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
      int responseCode = billingResult.getResponseCode();
      // OK with a null list falls to the last branch like any other error.
      if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
         handlePurchases(purchases);
      } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
         MyToast.show(act, "Billing is cancelled", Toast.LENGTH_LONG);
      } else {
         if (showMessage) MyToast.show(act, "Billing: " + getResponseStr(responseCode), Toast.LENGTH_LONG);
      }
   }

   //------------------------------------------------
   void handlePurchases(List<Purchase> purchases) {
      Purchase activePurchase = null;
      boolean hasMyPurchase = false;
      // Stops at the first PURCHASED purchase whose products include myProductId; purchases in
      // other states, such as pending, are ignored.
      for (Purchase purchase : purchases) {
         if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            for (String sku : purchase.getProducts()){
               if (sku.equals(myProductId)) {
                  activePurchase = purchase;
                  hasMyPurchase = true;
                  break;
               }
            }
            if (hasMyPurchase) {
               break;
            }
         }
      }
      // The state is written before updateView so the refresh reads the new value; a list without
      // the product stores N, and updateView then loads ads again.
      if (hasMyPurchase) {
         Conf.setRemoveAdStateToPreference(act, "Y");
      } else {
         Conf.setRemoveAdStateToPreference(act, "N");
      }
      act.adViewControl.updateView();
      // Nothing to acknowledge when the product is not owned.
      if (!hasMyPurchase) return;

      if (showMessage)
      MyToast.show(act, "PURCHASED",Toast.LENGTH_LONG);

      // Acknowledge the purchase if it hasn't already been acknowledged.
      if (activePurchase != null && !activePurchase.isAcknowledged()) {
         // The acknowledgement is keyed by the purchase token, and its result comes back to
         // onAcknowledgePurchaseResponse on this object.
         AcknowledgePurchaseParams acknowledgePurchaseParams =
               AcknowledgePurchaseParams.newBuilder()
                     .setPurchaseToken(activePurchase.getPurchaseToken())
                     .build();
         billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
      }
   }

   //------------------------------------------------
   // Result of acknowledging the purchase
   @Override
   public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
      int responseCode = billingResult.getResponseCode();
      if (responseCode == BillingClient.BillingResponseCode.OK) {
         // The purchase has been acknowledged.
      } else {
         if (showMessage) MyToast.show(act, "Billing: " + getResponseStr(responseCode), Toast.LENGTH_LONG);
      }
   }

   //------------------------------------------------
   public void endConnection() {
      // Skipped when setup never succeeded or after a disconnect, since connectionEnable is then
      // false.
      if (connectionEnable && billingClient != null) {
         billingClient.endConnection();
         connectionEnable = false;
      }
   }

   //------------------------------------------------
   public void queryPurchase() {
      // Null before any start method has run; the reply lists owned in-app purchases and goes to
      // onQueryPurchasesResponse.
      if (billingClient != null) {
         billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
               .setProductType(BillingClient.ProductType.INAPP)
               .build(), this);
      }
   }

   //------------------------------------------------
   @Override
   public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
      int responseCode = billingResult.getResponseCode();
      // Same handling as onPurchasesUpdated, except that a good list goes to checkPurchases, which
      // never acknowledges.
      if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
         checkPurchases(purchases);
      } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
         MyToast.show(act, "Billing is cancelled", Toast.LENGTH_LONG);
      } else {
         if (showMessage) MyToast.show(act, "Billing: " + getResponseStr(responseCode), Toast.LENGTH_LONG);
      }
   }

   //-----------------------------------------------
   void checkPurchases(@NonNull List<Purchase> purchases) {
      // Same scan as handlePurchases: the first PURCHASED purchase naming myProductId gives Y,
      // anything else N, and then the ad view refreshes.
      boolean hasMyPurchase = false;
      for (Purchase purchase : purchases) {
         if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            for (String sku : purchase.getProducts()){
               if (sku.equals(myProductId)) {
                  hasMyPurchase = true;
                  break;
               }
            }
         }
         if (hasMyPurchase) { break; }
      }
      if (hasMyPurchase) {
         Conf.setRemoveAdStateToPreference(act, "Y");
      } else {
         Conf.setRemoveAdStateToPreference(act, "N");
      }
      act.adViewControl.updateView();
   }

   //------------------------------------------------
   int getUnmaskedPurchaseState(Purchase purchase) {
      int state = purchase.getPurchaseState();
      try {
         JSONObject jo = new JSONObject(purchase.getOriginalJson());
         state = jo.optInt("purchaseState", 0);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return state;
   }

   //-----------------------------------------------
   String getResponseStr(int responseCode){
      // Maps a response code to the text used in toasts; codes not listed here fall to UNKNOWN
      // RESPONSE.
      switch(responseCode){
         case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            return "BILLING UNAVAILABLE";
         case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            return "DEVELOPER ERROR";
         case BillingClient.BillingResponseCode.ERROR:
            return "ERROR";
         case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            return "FEATURE NOT SUPPORTED";
         case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            return "ITEM ALREADY OWNED";
         case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            return "ITEM NOT OWNED";
         case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            return "ITEM UNAVAILABLE";
         case BillingClient.BillingResponseCode.OK:
            return "OK";
         case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            return "SERVICE DISCONNECTED";
         case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            return "SERVICE UNAVAILABLE";
         case BillingClient.BillingResponseCode.USER_CANCELED:
            return "USER CANCELED";
         default:
            return "UNKNOWN RESPONSE";
      }
   }
}
