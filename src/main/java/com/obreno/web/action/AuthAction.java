package com.obreno.web.action;

import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.AuthRequest;
import com.obreno.web.model.UserIdResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;

public class AuthAction extends SpringAndroidSpiceRequest {
 private final AuthRequest request;

 public AuthAction(AuthRequest request) {
  super(UserIdResponse.class);
  this.request = request;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  return execute();
 }

 /**
  * Posts the login and password to /actions/login and returns the parsed UserIdResponse. I/O
  * failures propagate as IOException.
  */
 public UserIdResponse execute() throws IOException {
  return HttpRequester.postJson(ServerUrl.buildUrl("/actions/login"), request, UserIdResponse.class);
 }
}
