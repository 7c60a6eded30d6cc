package com.obreno.web.action;

import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.BuyDictionaryResponse;
import com.obreno.web.model.BuyDictionaryRequest;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;

public class BuyDictionaryAction extends SpringAndroidSpiceRequest {
    private final BuyDictionaryRequest request;

 public BuyDictionaryAction(BuyDictionaryRequest request) {
  super(BuyDictionaryResponse.class);
  this.request = request;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  return execute();
 }

 /**
  * Sends the purchase request to /actions/buydictionary and reads the reply as a
  * BuyDictionaryResponse. I/O failures propagate as IOException.
  */
 public BuyDictionaryResponse execute() throws IOException {
  return HttpRequester.postJson(ServerUrl.buildUrl("/actions/buydictionary"), request, BuyDictionaryResponse.class);
 }
}
