package com.obreno.web.action;

import com.d.a.a.e.c.a_2;
import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.AudioRequest;

import java.io.IOException;

public class GetAudioPackAction extends a_2<byte[]> {
 private final AudioRequest request;

 public GetAudioPackAction(AudioRequest request) {
  super(byte[].class);
  this.request = request;
 }

 @Override
 public Object a() throws IOException {
  return execute();
 }

 /**
  * Returns the raw response body as bytes instead of parsed JSON. I/O failures propagate as
  * IOException.
  */
 public byte[] execute() throws IOException {
  return HttpRequester.postForBytes(ServerUrl.buildUrl("/actions/getaudiopack"), request);
 }
}
