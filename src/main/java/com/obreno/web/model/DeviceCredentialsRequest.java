/*
 * Request body with login credentials and device id, posted by GetStoreContentAction; it has the
 * same fields and defaults as CredentialsRequest but is a separate type.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Serialized from fields, so the JSON keys are the field names: UserName, Password and
 * DeviceId.
 */
@JsonAutoDetect(
 fieldVisibility = JsonAutoDetect.Visibility.ANY,
 getterVisibility = JsonAutoDetect.Visibility.NONE,
 setterVisibility = JsonAutoDetect.Visibility.NONE)
public class DeviceCredentialsRequest extends BaseRequest {
 private String UserName;
 private String Password;
 private String DeviceId;

 /**
  * Empty-string defaults mean all three keys go out as strings, not null, unless a setter passes
  * null.
  */
 public DeviceCredentialsRequest(){
  UserName="";
  Password="";
  DeviceId="";
 }

 public String getDeviceId(){
  return DeviceId;
 }

 public String getPassword(){
  return Password;
 }

 public String getUserName(){
  return UserName;
 }

 public void setDeviceId(String DeviceId){
  this.DeviceId=DeviceId;
 }

 public void setPassword(String Password){
  this.Password=Password;
 }

 public void setUserName(String UserName){
  this.UserName=UserName;
 }

}
