/*
 * Posts a CredentialsRequest with user name, password and device id as JSON to
 * /actions/getmessages and returns the MessagesResponse holding the message list; execute is the
 * synchronous path and loadDataFromNetwork the RoboSpice one.
 */
package com.obreno.web.action;

import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.CredentialsRequest;
import com.obreno.web.model.MessagesResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;

public class GetMessagesAction extends SpringAndroidSpiceRequest {
 private final CredentialsRequest request;

 public GetMessagesAction(CredentialsRequest request) {
  // Result class for RoboSpice.
  super(MessagesResponse.class);
  this.request = request;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  return execute();
 }

 public MessagesResponse execute() throws IOException {
  return HttpRequester.postJson(ServerUrl.buildUrl("/actions/getmessages"), request, MessagesResponse.class);
 }
}
