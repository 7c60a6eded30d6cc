package com.obreno.web.action;

import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.ConfirmCodeRequest;
import com.obreno.web.model.StatusResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;

public class MetricsRequestSender extends SpringAndroidSpiceRequest {
 private final ConfirmCodeRequest request;

 public MetricsRequestSender(ConfirmCodeRequest request) {
  super(StatusResponse.class);
  this.request = request;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  return execute();
 }

 /**
  * Posts the metric to /actions/metrics and returns the parsed StatusResponse. Blocks the
  * calling thread; I/O failures propagate as IOException.
  */
 public StatusResponse execute() throws IOException {
  return HttpRequester.postJson(ServerUrl.buildUrl("/actions/metrics"), request, StatusResponse.class);
 }
}
