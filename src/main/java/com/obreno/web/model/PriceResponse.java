/*
 * Reply of /actions/getdictionarydiscountprice: the price as text plus two store-specific keys,
 * AppStoreKey and GooglePlayKey, each mapped from the JSON key of the same name. Unknown keys are
 * skipped.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceResponse extends BaseResponse  {
 @JsonProperty("AppStoreKey")
 private String AppStoreKey;
 @JsonProperty("GooglePlayKey")
 private String GooglePlayKey;
 /**
  * Kept as a string, so no number parsing or rounding happens here.
  */
 @JsonProperty("Price")
 private String Price;

 public PriceResponse(){ super();}

 public String getAppStoreKey(){
  return  AppStoreKey;
 }

 public String getGooglePlayKey(){
  return  GooglePlayKey;
 }

 public String getPrice(){
  return  Price;
 }

 public void setAppStoreKey(String appStoreKey){
  AppStoreKey=appStoreKey;
 }

 public void setGooglePlayKey(String googlePlayKey){
  GooglePlayKey=googlePlayKey;
 }

 public void setPrice(String price){
  Price=price;
 }
}
