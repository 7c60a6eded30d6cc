/*
 * Request body for GetDictionaryDiscountPriceAction: a dictionary id, a promo code and the user's
 * credentials. Jackson reads fields only, and each @JsonProperty fixes the JSON key to the
 * capitalized name.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(
 fieldVisibility = JsonAutoDetect.Visibility.ANY,
 getterVisibility = JsonAutoDetect.Visibility.NONE,
 setterVisibility = JsonAutoDetect.Visibility.NONE)
public class DictionaryDiscountRequest extends BaseRequest {
 @JsonProperty("DictionaryId")
 private String DictionaryId;

 @JsonProperty("Password")
 private String Password;

 @JsonProperty("PromoCode")
 private String PromoCode;

 @JsonProperty("UserName")
 private String UserName;

 /**
  * No defaults: any field not set is serialized as null.
  */
 public DictionaryDiscountRequest(){}

 public String getDictionaryId(){
  return DictionaryId;
 }

 public String getPassword(){
  return Password;
 }

 public String getPromoCode(){
  return PromoCode;
 }

 public String getUserName(){
  return UserName;
 }

 public void setDictionaryId(String DictionaryId){
  this.DictionaryId=DictionaryId;
 }

 public void setPassword(String Password){
  this.Password=Password;
 }

 public void setPromoCode(String promoCode){
  this.PromoCode=promoCode;
 }

 public void setUserName(String UserName){
  this.UserName=UserName;
 }


}
