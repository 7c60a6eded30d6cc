package com.obreno.utils;

public interface PromoPriceListener
{
    void onPromoPrice(String googlePlayKey, String price, String dictionaryId);
}
