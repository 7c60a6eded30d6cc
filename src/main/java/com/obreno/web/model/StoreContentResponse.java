/*
 * Reply of /actions/getstorecontent: the list of dictionary packages, a discount, a promo code,
 * and the license URL and version. Each field maps to an explicit JSON key and unknown keys are
 * skipped.
 */
package com.obreno.web.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import com.obreno.dictionary.Package;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StoreContentResponse extends BaseResponse {
 @JsonProperty("Dictionaries") private List<Package> Dictionaries;
 /**
  * The discount is kept as text, with no parsing here.
  */
 @JsonProperty("Discount")
 private String discount;
 /**
  * The license URL and version arrive as separate keys; each stays null when the server omits it.
  */
 @JsonProperty("LicenseUrl") private String licenseUrl;
 @JsonProperty("LicenseVersion") private String licenseVersion;
 @JsonProperty("PromoCode") private String promoCode;

 public StoreContentResponse() {}

 public List<Package> getDictionaries() {
  return Dictionaries;
 }

 public String getDiscount(){
  return  discount;
 }

 public String getLicenseUrl(){
  return  licenseUrl;
 }

 public String getLicenseVersion(){
  return licenseVersion;
 }

 public String getPromoCode(){
  return promoCode;
 }

 public void setDictionaries(ArrayList<Package> dictionaries) {
  this.Dictionaries = dictionaries;
 }

 public void setDiscount(String discount){
  this.discount = discount;
 }

 public void setLicenseUrl(String licenseUrl){
  this.licenseUrl = licenseUrl;
 }

 public void setLicenseVersion(String licenseVersion){
  this.licenseVersion = licenseVersion;
 }

 public void setPromoCode(String promoCode){
  this.promoCode = promoCode;
 }
}
