/* Stand-in for the app stores' billing, which can't be had here: it answers unpaid and completes no purchase.
 * Only a test's own call to completePurchase or completeCoinsPurchase completes one, as a store would. */
package billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PurchaseManager {
    private static final String TAG = "PurchaseManager";

    public interface PremiumListener {
        void onPremiumPurchased(String type);
    }

    public interface CoinsListener {
        void onCoinsPurchased(int coins);
    }

    private final String storeType;
    private final String premiumSku;
    private final Map<Integer, String> googlePlayCoinSkus = new HashMap<>();
    private final Map<Integer, String> amazonCoinSkus = new HashMap<>();
    private PremiumListener premiumListener;
    private CoinsListener coinsListener;
    private boolean connected = false;
    private boolean premium = false;

    public PurchaseManager(Activity activity, String storeType, String paypalId, String gplaySubId,
                           String gplayPremiumSku, String amazonPremiumSku){
        this.storeType = storeType;
        if(storeType.contentEquals("2"))
            premiumSku = gplayPremiumSku.contentEquals("0") ? gplaySubId : gplayPremiumSku;
        else if(storeType.contentEquals("3"))
            premiumSku = amazonPremiumSku;
        else
            premiumSku = paypalId;
    }

    public void setPremiumListener(PremiumListener listener){
        premiumListener = listener;
    }

    public void setCoinsListener(CoinsListener listener){
        coinsListener = listener;
    }

    public void addGooglePlayCoinSku(String sku, int coins){
        googlePlayCoinSkus.put(coins, sku);
    }

    public void addAmazonCoinSku(String sku, int coins){
        amazonCoinSkus.put(coins, sku);
    }

    public void start(){
        connected = true;
        Log.d(TAG, "store " + storeType + " connected: no purchases");
    }

    public void resume(){
        if(connected) Log.d(TAG, "resume: no purchases to restore");
    }

    public void destroy(){
        connected = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
    }

    public void restorePurchase(String key, String marketId, String appName){
        Log.d(TAG, "restore " + key + " for " + appName + " in " + marketId + ": nothing to restore");
    }

    public boolean isPremium(){
        return premium;
    }

    public void buyPremium(){
        Log.d(TAG, "buy " + premiumSku + ": no store here, not purchased");
    }

    public void buyCoins(int coins){
        String sku = (storeType.contentEquals("3") ? amazonCoinSkus : googlePlayCoinSkus).get(coins);
        Log.d(TAG, "buy " + coins + " coins (" + sku + "): no store here, not purchased");
    }

    /* for tests: the store reports a completed premium purchase */
    public void completePurchase(String productId){
        premium = true;
        if(premiumListener != null) premiumListener.onPremiumPurchased(productId);
    }

    /* for tests: the store reports a completed coins purchase */
    public void completeCoinsPurchase(int coins){
        if(coinsListener != null) coinsListener.onCoinsPurchased(coins);
    }
}
