package com.obreno.web.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import com.obreno.dictionary.Message2;

/**
 * Unknown fields are ignored; Messages stays null when the reply has no Messages field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessagesResponse extends BaseResponse {
 @JsonProperty("Messages")
 private List<Message2> Messages;

 public MessagesResponse(){ super();}

 public List<Message2> getMessages(){
  return Messages;
 }

 public void setMessages(List<Message2> Messages){
  this.Messages=Messages;
 }

}
