package com.obreno.web.action;

import com.d.a.a.e.c.AbstractRequest;
import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.MessageReadRequest;
import com.obreno.web.model.StatusResponse;

import java.io.IOException;

public class MessageReadAction extends AbstractRequest {
 private final MessageReadRequest request;

 public MessageReadAction(MessageReadRequest request) {
  super(StatusResponse.class);
  this.request = request;
 }

 @Override
 public Object a() throws IOException {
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
