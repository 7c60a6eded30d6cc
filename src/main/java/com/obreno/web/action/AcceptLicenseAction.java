/*
 * Posts a VersionedLoginRequest as JSON to /actions/acceptlicense and returns the parsed
 * ProgressResponse, either synchronously through execute or from RoboSpice's worker through
 * loadDataFromNetwork, which only delegates.
 */
package com.obreno.web.action;

import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.ProgressResponse;
import com.obreno.web.model.VersionedLoginRequest;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;

public class AcceptLicenseAction extends SpringAndroidSpiceRequest {
 private final VersionedLoginRequest request;

 public AcceptLicenseAction(VersionedLoginRequest request) {
  // The result class tells RoboSpice what type this request yields.
  super(ProgressResponse.class);
  this.request = request;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  return execute();
 }

 public ProgressResponse execute() throws IOException {
  return HttpRequester.postJson(ServerUrl.buildUrl("/actions/acceptlicense"), request, ProgressResponse.class);
 }
}
