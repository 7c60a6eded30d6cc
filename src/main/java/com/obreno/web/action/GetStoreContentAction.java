/*
 * Fetches store content by posting a DeviceCredentialsRequest to /actions/getstorecontent; the
 * StoreContentResponse brings the dictionary packages, discount, promo code and license URL and
 * version.
 */
package com.obreno.web.action;

import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.DeviceCredentialsRequest;
import com.obreno.web.model.StoreContentResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;

public class GetStoreContentAction extends SpringAndroidSpiceRequest {
 private final DeviceCredentialsRequest request;

 public GetStoreContentAction(DeviceCredentialsRequest request) {
  super(StoreContentResponse.class);
  this.request = request;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  // Delegating keeps RoboSpice runs and direct execute calls identical.
  return execute();
 }

 public StoreContentResponse execute() throws IOException {
  return HttpRequester.postJson(ServerUrl.buildUrl("/actions/getstorecontent"), request, StoreContentResponse.class);
 }
}
