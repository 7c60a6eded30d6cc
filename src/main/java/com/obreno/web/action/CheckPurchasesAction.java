/*
 * Posts a DictionariesRequest as JSON to /actions/checkpurchases and returns the
 * DictionariesResponse; loadDataFromNetwork, which RoboSpice runs, only delegates to execute, so
 * both paths send the same request.
 */
package com.obreno.web.action;

import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.DictionariesRequest;
import com.obreno.web.model.DictionariesResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;

public class CheckPurchasesAction extends SpringAndroidSpiceRequest {
 private final DictionariesRequest request;

 public CheckPurchasesAction(DictionariesRequest request) {
  super(DictionariesResponse.class);
  this.request = request;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  return execute();
 }

 public DictionariesResponse execute() throws IOException {
  // An IOException from the transport reaches the caller or RoboSpice unchanged.
  return HttpRequester.postJson(ServerUrl.buildUrl("/actions/checkpurchases"), request, DictionariesResponse.class);
 }
}
