/*
 * Connects to Google Play Billing to buy a one-time item and to keep a stored subscription flag in
 * step with what the store reports. Purchase and status checks both start by connecting the client
 * on demand and loading product details. Results come back through two listener callbacks,
 * onPurchasesUpdated after a billing flow and onQueryPurchasesResponse after a status query. Both
 * paths check the purchase signature against an RSA public key, and both end in changeSubStatus.
 * That method stores the flag and refreshes ad preferences when the flag changes.
 */
package com.solsarix.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Base64
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

class PlayBillingClient(application: Application) : PurchasesUpdatedListener,
    PurchasesResponseListener {

    /**
     * Holding the application context rather than an Activity lets this long-lived instance
     * outlive any screen.
     */
    private val mContext: Context = application.applicationContext
    /**
     * Registers this object as the purchases-updated listener, so every billing flow result comes
     * back to onPurchasesUpdated; pending purchases are enabled before build as the library
     * requires.
     */
    private var mBillingClient: BillingClient = BillingClient.newBuilder(application.applicationContext)
        .setListener(this)
        .enablePendingPurchases().build()

    /**
     * Only an OK result reaches handlePurchases; ITEM_ALREADY_OWNED is just logged, and
     * cancellation or any other code is ignored without touching the stored status.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                handlePurchases(purchases)
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d(TAG, "Item is already owned")
            }
            else -> {}
        }
    }

    /**
     * Loading details for SKU first confirms that the client connects and the product exists
     * before any status query. The SUBS and INAPP queries then run independently, and each
     * response calls changeSubStatus, so whichever response arrives last decides the stored flag.
     */
    fun checkSubscriptionStatus() {
        loadSkuDetails(SKU, { skuDetails ->
            if (skuDetails.isNotEmpty()) {
                checkStatus(BillingClient.SkuType.SUBS, SUBSCRIPTION_SKU_NAME)
                checkStatus(BillingClient.SkuType.INAPP, PURCHASE_SKU_NAME)
            } else {
                Log.e(TAG, "Cannot find iap $SKU")
            }
        }, { fail ->
            Log.e(TAG, fail)
        })
    }

    /**
     * Asks for owned purchases of the given type; the answer is delivered asynchronously to
     * onQueryPurchasesResponse.
     */
    private fun checkStatus(skuType:String, skuName:String) {
        mBillingClient.queryPurchasesAsync(skuType, this)
    }

    /**
     * Launches the purchase for the first returned product detail. An OK launch result only means
     * the flow started; the purchase itself arrives later through onPurchasesUpdated. onFail
     * receives a message when the item is already owned, the launch fails, the product is missing
     * or loading fails.
     */
    fun buySubscription(activity: Activity, onFail: (String) -> Unit) {
        loadSkuDetails(SKU, { skuDetails ->
            if (skuDetails.isNotEmpty()) {
                val skuDetail = skuDetails.first()
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetail).build()
                val responseCode = mBillingClient.launchBillingFlow(activity, billingFlowParams)
                if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Start billing flow - OK")
                } else if (responseCode.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    onFail("Item already owned")
                    Log.d(TAG, "Item already owned")
                } else {
                    onFail("Cannot purchase this subscription")
                    Log.e(TAG, "Cannot purchase subscription: ${responseCode.responseCode}")
                }
            } else {
                onFail("Cannot find iap $SKU")
                Log.e(TAG, "Cannot find iap $SKU")
            }
        }, { fail ->
            onFail(fail)
            Log.e(TAG, fail)
        })
    }

    /**
     * Runs onSuccess at once when the client is ready; otherwise each call starts a new
     * connection. A disconnection reported after a successful setup also calls onFailed, so
     * onFailed can run after onSuccess has already run.
     */
    private fun withConnectedBillingClient(onSuccess: () -> Unit, onFailed: () -> Unit) {
        if (mBillingClient.isReady) {
            onSuccess()
        } else {
            mBillingClient.startConnection(object: BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        onSuccess()
                    } else {
                        Log.e(TAG, "Failed to finish billing client setup: ${billingResult.responseCode}, ${billingResult.debugMessage}")
                        onFailed()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    Log.e(TAG, "Billing service disconnected")
                    onFailed()
                }

            })
        }
    }

    /**
     * Queries one product and always uses the INAPP type. onSuccess only ever receives a non-empty
     * list. A non-OK code, a null list or an empty list all end in onFail("Cannot find iap
     * <skuName>"), and a connection failure ends in onFail("Failed to connect").
     */
    private fun loadSkuDetails(skuName: String, onSuccess: (List<SkuDetails>) -> Unit, onFail: (String) -> Unit) {
        val skuList = ArrayList<String>()
        skuList.add(skuName)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        withConnectedBillingClient({
            mBillingClient.querySkuDetailsAsync(params.build()) { result, skuDetails ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (skuDetails != null && skuDetails.isNotEmpty()) {
                        onSuccess(skuDetails)
                    } else {
                        Log.e(TAG, "Cannot find iap $SKU")
                        onFail("Cannot find iap $skuName")
                    }
                } else {
                    Log.e(TAG, "Cannot find iap $SKU")
                    onFail("Cannot find iap $skuName")
                }
            }
        }, {
            onFail("Failed to connect")
        })
    }

    /**
     * A null or empty list changes nothing. When several purchases match the same product, the
     * later one in the list overwrites the earlier one.
     */
    private fun handlePurchases(purchases: List<Purchase>?) {
        if (purchases != null && purchases.isNotEmpty()) {
            var subScription: Purchase? = null
            var purchaseItem: Purchase? = null
            purchases.forEach {
                if (it.skus.contains(SKU)) {
                    subScription = it
                } else if (it.skus.contains(PURCHASE_SKU_NAME)) {
                    purchaseItem = it
                }
            }

            // Acts as the fallback status: true only when the one-time item is already
            // acknowledged and its signature verifies. It is stored whenever the subscription is
            // missing, not PURCHASED, unverified, or cannot be acknowledged.
            var subscribed = false
            if (purchaseItem?.isAcknowledged == true) {
                val originalJson = purchaseItem!!.originalJson
                val signature = purchaseItem!!.signature

                if (verifyPurchase(originalJson, signature)) {
                    subscribed = true
                }
            }

            // A PURCHASED subscription that is not yet acknowledged is acknowledged first. It is
            // verified and stored only inside the acknowledgement callback, so the stored flag
            // updates after that call returns.
            if (subScription?.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!subScription!!.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(subScription!!.purchaseToken).build()
                    // If the acknowledgement fails, the fallback value is stored instead of true,
                    // even though the purchase state is PURCHASED.
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "Purchase was acknowledged")
                            val originalJson = subScription!!.originalJson
                            val signature = subScription!!.signature
                            if (!verifyPurchase(originalJson, signature)) {
                                changeSubStatus(subscribed)
                                Log.d(TAG, "Purchase is not verified")
                            } else {
                                changeSubStatus(true)
                                Log.d(TAG, "Purchase is verified")
                            }
                        } else {
                            Log.e(TAG, "Cannot acknowledge purchase")
                            changeSubStatus(subscribed)
                        }
                    }
                } else {
                    val originalJson = subScription!!.originalJson
                    val signature = subScription!!.signature
                    if (!verifyPurchase(originalJson, signature)) {
                        changeSubStatus(subscribed)
                        Log.d(TAG, "Purchase is not verified")
                    } else {
                        changeSubStatus(true)
                        Log.d(TAG, "Purchase is verified")
                    }
                }
            } else {
                changeSubStatus(subscribed)
            }
        }
    }

    /**
     * Reads the previous stored value before overwriting it, so the comparison reflects the real
     * change.
     */
    private fun changeSubStatus(status: Boolean) {
        val oldSubStatus = CustomizationHelper.getSubStatus(mContext)
        CustomizationHelper.setSubStatus(status, mContext)

        // Example: stored false and new true refreshes the ad preferences; stored true and new
        // true skips the refresh. getInstance may return null, in which case no refresh happens.
        if (oldSubStatus != status) {
            val helper = AdmobHelper.getInstance(mContext)
            helper?.updateAdmobPrefs(mContext)
        }
    }

    /**
     * Catches every exception from verification and returns false, so an unparsable key or
     * signature counts as unverified rather than crashing a billing callback.
     */
    private fun verifyPurchase(signData: String, signature: String): Boolean {
        try {
            return verify(BASE_64_ENCODED_PUBLIC_KEY, signData, signature)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Purchase verification failed: missing data")
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            Log.e(TAG, "Wrong algorithm")
            e.printStackTrace()
        } catch (e: InvalidKeySpecException) {
            Log.e(TAG, "Invalid key specification")
            e.printStackTrace()
        } catch (e: InvalidKeyException) {
            Log.e(TAG, "Invalid key specification")
            e.printStackTrace()
        } catch (e: SignatureException) {
            Log.e(TAG, "Signature exception")
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Verifies that the data was signed with the given signature.
     *
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData      the signed JSON string (signed, not encrypted)
     * @param signature       the signature for the data, signed with the private key
     * @return true if the data and signature match
     * @throws IllegalArgumentException if any of the arguments is empty
     * @throws NoSuchAlgorithmException if this method throws exception
     * @throws InvalidKeySpecException  if this method throws exception
     */
    @Throws(java.lang.IllegalArgumentException::class, NoSuchAlgorithmException::class, InvalidKeyException::class, InvalidKeySpecException::class, SignatureException::class)
    private fun verify(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Empty key, data or signature is rejected before any key parsing, and verifyPurchase logs
        // it as missing data.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            throw IllegalArgumentException("Purchase verification failed: missing data")
        }
        val publicKey = generatePublicKey(base64PublicKey)
        return verifySignature(publicKey, signedData, signature)
    }

    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws NoSuchAlgorithmException if this method throws exception
     * @throws InvalidKeySpecException  if this method throws exception
     */
    @Throws(
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class
    )
    /**
     * Decodes the Base64 text and parses it as an X.509 SubjectPublicKeyInfo with an RSA
     * KeyFactory. Invalid Base64 throws IllegalArgumentException, and bytes that are not a valid
     * key spec throw InvalidKeySpecException.
     */
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        val keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
        val keySpec = X509EncodedKeySpec(decodedKey)
        return keyFactory.generatePublic(keySpec)
    }

    /**
     * Verifies that the signature from the server matches the computed signature on the data. Returns
     * true if the data is correctly signed.
     *
     * @param publicKey  public key associated with the developer account
     * @param signedData signed data from server
     * @param signature  server signature
     * @return true if the data and signature match
     * @throws java.lang.IllegalArgumentException if the signature is not valid Base64
     * @throws NoSuchAlgorithmException if this method throws exception
     * @throws InvalidKeyException if this method throws exception
     */
    @Throws(java.lang.IllegalArgumentException::class, NoSuchAlgorithmException::class, InvalidKeyException::class, SignatureException::class)
    private fun verifySignature(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        // The four listed exception types are rethrown so verifyPurchase can log each one by type.
        // Any other exception is printed and yields false. The signed data is hashed as the
        // platform's default charset bytes of the JSON string.
        return try {
            val signatureBytes = Base64.decode(signature, Base64.DEFAULT)
            val signatureAlgorithm: java.security.Signature = Signature.getInstance(SIGNATURE_ALGORITHM)
            signatureAlgorithm.initVerify(publicKey)
            signatureAlgorithm.update(signedData.toByteArray())
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.e(TAG, "Signature verification failed")
                return false
            }
            true
        } catch (e: java.lang.IllegalArgumentException) {
            throw e
        } catch (e: NoSuchAlgorithmException) {
            throw e
        } catch (e: InvalidKeyException) {
            throw e
        } catch (e: SignatureException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * A non-OK result only logs, and an empty list stores nothing, so the previously stored flag
     * stays unchanged in both cases.
     */
    override fun onQueryPurchasesResponse(billingClient: BillingResult, purchases: MutableList<Purchase>) {
        if (billingClient.responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases.isNotEmpty()) {
                var subscribed = false
                // Only the first purchase of the list is checked
                for (purchase in purchases) {
                    // Unless the purchase is both PURCHASED and acknowledged, subscribed stays
                    // false. A pending or unacknowledged purchase therefore clears the flag.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged) {
                        val originalJson = purchase.originalJson
                        val signature = purchase.signature
                        subscribed = verifyPurchase(originalJson, signature)
                    }
                    break
                }

                // Stored on every OK response with at least one purchase, which then triggers the
                // ad-preference refresh if the value differs.
                changeSubStatus(subscribed)
            }
        } else {
            Log.e(TAG, "Cannot check purchases status")
        }
    }

    companion object{
        const val TAG = "PlayBillingClient"

        const val SKU = "onetime_us"
        const val SKU_TYPE = "inapp"
        private const val PURCHASE_SKU_NAME = "onetime_us"
        private const val SUBSCRIPTION_SKU_NAME = "monthly_subs_us"

        /**
         * Keys are parsed as RSA and signatures checked with SHA1withRSA; both names are passed to
         * the standard java.security factories.
         */
        private const val KEY_FACTORY_ALGORITHM = "RSA"
        private const val SIGNATURE_ALGORITHM = "SHA1withRSA"
        private const val TEST_INAPP_1 = "android.test.purchased"
        private const val TEST_INAPP_2 = "android.test.canceled"
        private const val TEST_INAPP_3 = "android.test.item_unavailable"

        private const val BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY"

        /**
         * Lazily created, so the first caller's Application is the one kept. Later calls return
         * the same instance and ignore their argument.
         */
        private var mInstance: PlayBillingClient? = null
        fun getInstance(application: Application): PlayBillingClient? {
            if (mInstance == null) {
                mInstance = PlayBillingClient(application)
            }
            return mInstance
        }
    }
}
