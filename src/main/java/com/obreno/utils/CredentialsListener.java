/*
 * Receives a dictionary's promotional price along with its Google Play key.
 */
package com.obreno.utils;

public interface CredentialsListener
{
    void onPromoPrice(String googlePlayKey, String price, String dictionaryId);
}
