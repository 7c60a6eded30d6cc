/*
 * Paged request body for /actions/getfilemap: credentials, the dictionary id, how many records the
 * client already holds and how many to fetch next. The copy constructor derives each following
 * page's request from the previous one.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(
 fieldVisibility = JsonAutoDetect.Visibility.ANY,
 getterVisibility = JsonAutoDetect.Visibility.NONE,
 setterVisibility = JsonAutoDetect.Visibility.NONE)
public class DictionaryRecordsRequest extends BaseRequest {
 /**
  * Count of records already received; starts at 0.
  */
 private int RecordsObtained = 0;
 /**
  * Page size sent to the server; the copy constructor does not copy it, so derived requests fall
  * back to 15.
  */
 private int GetQuantity = 15;
 private String UserName;
 private String Password;
 private String DeviceId;
 private String DictionaryId;

 public DictionaryRecordsRequest() {}

 public DictionaryRecordsRequest(DictionaryRecordsRequest original, int toAdd) {
  this.UserName = original.getUserName();
  this.Password = original.getPassword();
  this.DeviceId = original.getDeviceId();
  this.DictionaryId = original.getDictionaryId();
  // e.g. an original at 15 plus toAdd 12 gives 27.
  this.RecordsObtained =  original.getRecordsObtained() + toAdd;
 }

 public String getDeviceId() {
  return DeviceId;
 }

 public String getDictionaryId() {
  return DictionaryId;
 }

 public int getGetQuantity() {
  return GetQuantity;
 }

 public String getPassword() {
  return Password;
 }

 public int getRecordsObtained() {
  return RecordsObtained;
 }

 public String getUserName() {
  return UserName;
 }

 public void setDeviceId(String DeviceId){
  this.DeviceId = DeviceId;
 }

 public void setDictionaryId(String DictionaryId){
  this.DictionaryId = DictionaryId;
 }

 public void setGetQuantity(int GetQuantity){
  this.GetQuantity = GetQuantity;
 }

 public void setPassword(String Password){
  this.Password = Password;
 }

 public void setRecordsObtained(int RecordsObtained){
  this.RecordsObtained = RecordsObtained;
 }

 public void setUserName(String UserName){
  this.UserName = UserName;
 }
}
