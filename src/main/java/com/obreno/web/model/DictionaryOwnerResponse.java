/*
 * Reply of /actions/getdictionaryowner: the owner's UserId on top of the base response, with
 * unknown JSON keys skipped.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DictionaryOwnerResponse extends BaseResponse {
 @JsonProperty("UserId")
 private String UserId;


 public DictionaryOwnerResponse(){ super();}

 public String getUserId(){
  return  UserId;
 }

 public void setUserId(String UserId){
  this.UserId=UserId;
 }
}
