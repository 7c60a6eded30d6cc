/*
 * JSON body with a user name and password, serialized from its fields, so the keys are Password
 * and UserName and Jackson ignores the getters.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(
 fieldVisibility = JsonAutoDetect.Visibility.ANY,
 getterVisibility = JsonAutoDetect.Visibility.NONE,
 setterVisibility = JsonAutoDetect.Visibility.NONE)
public class AuthRequest extends BaseRequest {
 private String Password;
 private String UserName;

 /**
  * Both fields stay null until set.
  */
 public AuthRequest(){}

 public String getPassword(){
  return  Password;
 }

 public String getUserName(){
  return  UserName;
 }

 public void setPassword(String Password){
  this.Password = Password;
 }

 public void setUserName(String UserName){
  this.UserName = UserName;
 }
}
