package com.obreno.web.action;

import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.AudioRequest;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;

public class GetAudioPackAction extends SpringAndroidSpiceRequest<byte[]> {
 private final AudioRequest request;

 public GetAudioPackAction(AudioRequest request) {
  super(byte[].class);
  this.request = request;
 }

 @Override
 public byte[] loadDataFromNetwork() throws IOException {
  return execute();
 }

 /**
  * Returns the name of the archive saved in the temp dir, as bytes, or null when its MD5 does not
  * match the server's. I/O failures propagate as IOException.
  */
 public byte[] execute() throws IOException {
  return HttpRequester.postForBytes(ServerUrl.buildUrl("/actions/getaudiopack"), request);
 }
}
