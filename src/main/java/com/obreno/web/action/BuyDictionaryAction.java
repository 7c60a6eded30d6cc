package com.obreno.web.action;

import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.PingResponse;
import com.obreno.web.model.SignInRequest;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;

public class BuyDictionaryAction extends SpringAndroidSpiceRequest {
    private final SignInRequest request;

 public BuyDictionaryAction(SignInRequest request) {
  super(PingResponse.class);
  this.request = request;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  return execute();
 }

 /**
  * Sends the purchase request to /actions/buydictionary and reads the reply as a
  * PingResponse. I/O failures propagate as IOException.
  */
 public PingResponse execute() throws IOException {
  return HttpRequester.postJson(ServerUrl.buildUrl("/actions/buydictionary"), request, PingResponse.class);
 }
}
