/*
 * Sends a ForgotPasswordRequest as JSON to /actions/forgotpwd and parses the reply as a
 * SyncResponse; RoboSpice reaches it through loadDataFromNetwork, direct callers through execute.
 */
package com.obreno.web.action;

import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.ForgotPasswordRequest;
import com.obreno.web.model.SyncResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;

public class ForgotPasswordAction extends SpringAndroidSpiceRequest {
 private final ForgotPasswordRequest request;

 public ForgotPasswordAction(ForgotPasswordRequest request) {
  // The declared result type is SyncResponse, matching what execute parses.
  super(SyncResponse.class);
  this.request = request;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  return execute();
 }

 public SyncResponse execute() throws IOException {
  return HttpRequester.postJson(ServerUrl.buildUrl("/actions/forgotpwd"), request, SyncResponse.class);
 }
}
