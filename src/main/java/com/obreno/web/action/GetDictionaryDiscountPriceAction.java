/*
 * Posts a DictionaryDiscountRequest, which carries the dictionary id, promo code and credentials,
 * to /actions/getdictionarydiscountprice and returns the PriceResponse with the price and store
 * keys.
 */
package com.obreno.web.action;

import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.DictionaryDiscountRequest;
import com.obreno.web.model.PriceResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;

public class GetDictionaryDiscountPriceAction extends SpringAndroidSpiceRequest {
 private final DictionaryDiscountRequest request;

 public GetDictionaryDiscountPriceAction(DictionaryDiscountRequest request) {
  super(PriceResponse.class);
  this.request = request;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  // RoboSpice calls this on its worker; it adds nothing beyond execute.
  return execute();
 }

 public PriceResponse execute() throws IOException {
  return HttpRequester.postJson(ServerUrl.buildUrl("/actions/getdictionarydiscountprice"), request, PriceResponse.class);
 }
}
