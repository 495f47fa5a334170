/*
 * Builds the JSON request objects for version 2.0 of the Google Pay API. The readiness request
 * lists only the card networks and auth methods. The payment data request adds a gateway
 * tokenization spec, the transaction total and merchant info. Every function returns freshly built
 * objects, so callers can modify them without affecting later requests.
 */
package com.belvavik.android.subscription

import org.json.JSONArray
import org.json.JSONObject

val REQUEST_CODE = 2018

fun getBaseRequest(): JSONObject {
    return JSONObject()
            .put("apiVersion", 2)
            .put("apiVersionMinor", 0)
}

fun getTokenizationSpecification(): JSONObject {
    return JSONObject().put("type", "PAYMENT_GATEWAY")
            .put("parameters", JSONObject()
                    .put("gateway", "payu")
                    .put("gatewayMerchantId", "YOUR_GATEWAY_MERCHANT_ID"))
}

fun getAllowedCardNetwork(): JSONArray {
    return JSONArray()
            .put("AMEX")
            .put("DISCOVER")
            .put("JCB")
            .put("MASTERCARD")
            .put("VISA")
}

fun getAllowedCardAuthMethods(): JSONArray {
    return JSONArray()
            .put("PAN_ONLY")
            .put("CRYPTOGRAM_3DS")
}

fun getBaseCardPaymentMethod(): JSONObject {
    return JSONObject()
            .put("type", "CARD")
            .put("parameters", JSONObject()
                    .put("allowedAuthMethods", getAllowedCardAuthMethods())
                    .put("allowedCardNetworks", getAllowedCardNetwork()))
}

/**
 * Adds tokenization to a new base card object, leaving the one used in the readiness request
 * without it.
 */
fun getCardPaymentMethod(): JSONObject {
    return getBaseCardPaymentMethod()
            .put("tokenizationSpecification", getTokenizationSpecification())
}

fun getIsReadyToPayRequest(): JSONObject {
    return getBaseRequest().put("allowedPaymentMethods",
            JSONArray().put(getBaseCardPaymentMethod()))
}

fun getMerchantInfo(): JSONObject {
    return JSONObject().put("merchantName", "Example Merchant")
}

private fun getTransactionInfo(): JSONObject {
    val obj = JSONObject()
    // The price goes as a decimal string, and FINAL marks the total as settled rather than
    // estimated, in Indian rupees.
    obj.put("totalPrice","1999.00")
    obj.put("totalPriceStatus","FINAL")
    obj.put("currencyCode","INR")

    return obj
}

fun getPaymentDataRequest(): JSONObject {
    return getBaseRequest()
            .put("allowedPaymentMethods", JSONArray().put(getCardPaymentMethod()))
            .put("transactionInfo", getTransactionInfo())
            .put("merchantInfo", getMerchantInfo())
}
