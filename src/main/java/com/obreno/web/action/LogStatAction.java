/*
 * Reports device and app details by posting a LogStatRequest to /actions/logstat; the
 * LogStatResponse carries only the base response fields. Like the other actions, execute does the
 * work and loadDataFromNetwork delegates.
 */
package com.obreno.web.action;

import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.LogStatRequest;
import com.obreno.web.model.LogStatResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;

public class LogStatAction extends SpringAndroidSpiceRequest {
 private final LogStatRequest request;

 public LogStatAction(LogStatRequest request) {
  super(LogStatResponse.class);
  this.request = request;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  return execute();
 }

 public LogStatResponse execute() throws IOException {
  return HttpRequester.postJson(ServerUrl.buildUrl("/actions/logstat"), request, LogStatResponse.class);
 }

}
