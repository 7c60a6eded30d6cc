package com.obreno.web.action;

import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.MessageReadRequest;
import com.obreno.web.model.StatusResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;

public class MessageReadAction extends SpringAndroidSpiceRequest {
 private final MessageReadRequest request;

 public MessageReadAction(MessageReadRequest request) {
  super(StatusResponse.class);
  this.request = request;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  return execute();
 }

 /**
  * Posts the read mark of a server message to /actions/messageread and returns the parsed
  * StatusResponse. I/O failures propagate as IOException.
  */
 public StatusResponse execute() throws IOException {
  return HttpRequester.postJson(ServerUrl.buildUrl("/actions/messageread"), request, StatusResponse.class);
 }
}
