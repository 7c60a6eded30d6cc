package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Serialized from fields, so the JSON key is DeviceId even though the accessors are named
 * getDeviceIde and setDeviceIde.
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
  * All three fields start empty rather than null.
  */
 public DeviceCredentialsRequest(){
  UserName="";
  Password="";
  DeviceId="";
 }

 public String getDeviceIde(){
  return DeviceId;
 }

 public String getPassword(){
  return Password;
 }

 public String getUserName(){
  return UserName;
 }

 public void setDeviceIde(String DeviceId){
  this.DeviceId=DeviceId;
 }

 public void setPassword(String Password){
  this.Password=Password;
 }

 public void setUserName(String UserName){
  this.UserName=UserName;
 }

}
