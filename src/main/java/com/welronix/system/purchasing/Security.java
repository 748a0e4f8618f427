package com.welronix.system.purchasing;

import android.text.TextUtils;
import android.util.Log;

import com.welronix.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security-related methods: nonce tracking and signature verification
 * of purchase data.
 */
public class Security {
    
    public static class VerifiedPurchase {
        /** The state of the purchase. */
        public Consts.PurchaseState purchaseState;
        /** The identifier of the purchase notification or null if there is none. */
        public String notificationId;
        /** The product identifier. */
        public String productId;
        /** The orderId of a transaction. */
        public String orderId;
        /** The time the product was purchased. */
        public long purchaseTime;
        /** The developer payload or null if there is none. */
        public String developerPayload;
        
        public VerifiedPurchase(Consts.PurchaseState purchaseState, String notificationId, 
                String productId, String orderId, long purchaseTime, String developerPayload) {
            this.purchaseState = purchaseState;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }
    }
    
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    
    private static final SecureRandom RANDOM = new SecureRandom();
    
    /** Nonces that have been handed out and not yet consumed. */
    private static HashSet<Long> sKnownNonces = new HashSet<Long>();
    
    /**
     * Generates a random nonce and remembers it as known.
     */
    public static long generateNonce() {
        long nonce = RANDOM.nextLong();
        sKnownNonces.add(nonce);
        return nonce;
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     * 
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Check for nonce
     */
    public static boolean isNonceKnown(long nonce) {
        return sKnownNonces.contains(nonce);
    }
    
    /**
     * Removes the nonce from the set of (valid) nonces.
     */
    public static void removeNonce(long nonce) {
        sKnownNonces.remove(nonce);
    }

    /**
     * Verifies that the data was signed with the given signature, and returns
     * the verified purchases. The data is in JSON format and signed
     * with a private key. The data also contains the purchase state
     * and product ID of the purchase.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     * @param invalidPurchases if not null, receives purchases that could not be verified
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature, 
            ArrayList<VerifiedPurchase> invalidPurchases) {
            Log.d("Security", "Verify Purchase");
            
        if (signedData == null) {
            Log.d("Security", "No data");
            return null;
        }
        boolean verified = false;
        if (!TextUtils.isEmpty(signature)) {
            Purchase purchase = Purchase.sharedInstance();
            if ( purchase == null ) return null;
            String base64EncodedPublicKey = Purchase.sharedInstance().getPublicKey();
            if (base64EncodedPublicKey == null || base64EncodedPublicKey.length() == 0) {
                Log.d("Security", "No public key");
                return null;
            }
            PublicKey key = Security.generatePublicKey(base64EncodedPublicKey);
            verified = Security.verify(key, signedData, signature);
            if (!verified) {
                Log.d("Security", "Unable to verify");
                return null;
            }
        }
        
        JSONObject jObject;
        JSONArray jTransactionsArray = null;
        int numTransactions = 0;
        long nonce = 0L;
        try {
            jObject = new JSONObject(signedData);

            // Read the nonce
            nonce = jObject.optLong("nonce");
            jTransactionsArray = jObject.optJSONArray("orders");
            if (jTransactionsArray != null) {
                numTransactions = jTransactionsArray.length();
            }
        } catch (JSONException e) {
            Log.d("Security", "Error while decoding purchase data: " + e);
            return null;
        }

        if ( Security.isNonceKnown(nonce) == false ) {
            Log.d("Security", "Invalid nonce");
            return null;
        }

        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        for (int i = 0; i < numTransactions; i++) {
            try {
                JSONObject jElement = jTransactionsArray.getJSONObject(i);
                int response = jElement.getInt("purchaseState");
                Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(response);
                String productId = jElement.getString("productId");
                // packageName is required, but its value is not used
                jElement.getString("packageName");
                long purchaseTime = jElement.getLong("purchaseTime");
                String orderId = jElement.optString("orderId", "");
                String notifyId = null;
                if (jElement.has("notificationId")) {
                    notifyId = jElement.getString("notificationId");
                }
                String developerPayload = jElement.optString("developerPayload", null);
                
                // If the purchase state is PURCHASED, treat it as verified only
                // if verification succeeded. For other states (e.g., REFUNDED),
                // we don't need a signature.
                VerifiedPurchase verifiedPurchase = new VerifiedPurchase(purchaseState,
                        notifyId, productId, orderId, purchaseTime, developerPayload);
                if (purchaseState == Consts.PurchaseState.PURCHASED && !verified) {
                    // this purchase has not been verified
                    if ( invalidPurchases != null ) {
                        Log.d("Security", "Invalid purchase: " + productId);
                        invalidPurchases.add(verifiedPurchase);
                    }
                } else {
                    Log.d("Security", "Verified Purchase " + verifiedPurchase.productId);
                    purchases.add(verifiedPurchase);
                }
            } catch (JSONException e) {
                Log.d("Security", "Error while decoding transaction data: " + e);
                return null;
            }
        }
        
        // Remove the nonce so the same signed data can't be accepted again.
        Security.removeNonce(nonce);
        return purchases;
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     * 
     * @param publicKey public key associated with the developer account
     * @param signedData signed data from server
     * @param signature server signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        Signature sig;
        try {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (sig.verify(Base64.decode(signature))) {
                return true;
            }
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        } catch (SignatureException e) {
        } catch (IOException e) {
             // probably a bad Base64 decode
        }
        return false;
    }
}
