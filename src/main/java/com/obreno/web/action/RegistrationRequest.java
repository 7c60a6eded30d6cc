/*
 * A RoboSpice request that registers a new account. loadDataFromNetwork delegates to execute,
 * which can also be called directly off the main thread.
 */
package com.obreno.web.action;

import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.RegisterRequest;
import com.obreno.web.model.UserIdLookupResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;

public class RegistrationRequest extends SpringAndroidSpiceRequest {
 private final RegisterRequest request;

 public RegistrationRequest(RegisterRequest request) {
  // The result class is given to RoboSpice so that it can type and cache the reply.
  super(UserIdLookupResponse.class);
  this.request = request;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  return execute();
 }

 /**
  * Posts the new account to /actions/register and returns the parsed UserIdLookupResponse. I/O
  * failures propagate as IOException.
  */
 public UserIdLookupResponse execute() throws IOException {
  // A non-200 HTTP reply becomes an IOException in HttpRequester, never a response object.
  return HttpRequester.postJson(ServerUrl.buildUrl("/actions/register"), request, UserIdLookupResponse.class);
 }
}
