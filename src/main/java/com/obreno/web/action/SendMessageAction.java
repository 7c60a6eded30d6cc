/*
 * A RoboSpice request that sends a user message. loadDataFromNetwork only delegates to execute, so
 * both paths post the same body.
 */
package com.obreno.web.action;

import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.SendMessageRequest;
import com.obreno.web.model.StatusResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;

public class SendMessageAction extends SpringAndroidSpiceRequest {
 private final SendMessageRequest request;

 public SendMessageAction(SendMessageRequest request) {
  // StatusResponse tells RoboSpice the result type to parse and cache.
  super(StatusResponse.class);
  this.request = request;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  return execute();
 }

 /**
  * Posts the user's message to /actions/sendmessage and returns the parsed StatusResponse. I/O
  * failures propagate as IOException.
  */
 public StatusResponse execute() throws IOException {
  // A non-200 HTTP reply or a failed connection throws IOException instead of returning.
  return HttpRequester.postJson(ServerUrl.buildUrl("/actions/sendmessage"), request, StatusResponse.class);
 }
}
