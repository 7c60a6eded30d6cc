package com.obreno.utils.billing;

/**
 * One purchase reported by the billing service: its token, the developer payload it was made with
 * (licensePackage@login@password@dictionaryId@promo, login and password encoded with
 * StringUtils.encode) and its signature, which the server checks.
 */
public class DictionaryEntry {

    private final String purchaseToken;
    private final String payload;
    private final String signature;

    public DictionaryEntry(String purchaseToken, String payload, String signature) {
        this.purchaseToken = purchaseToken;
        this.payload = payload;
        this.signature = signature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getPayload() {
        return payload;
    }

    public String getSignature() {
        return signature;
    }
}
