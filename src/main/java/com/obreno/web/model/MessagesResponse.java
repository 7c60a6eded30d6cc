/*
 * Reply of /actions/getmessages: the list under the Messages key plus base response fields; keys
 * it does not know are ignored rather than failing the parse.
 */
package com.obreno.web.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import com.obreno.dictionary.Message;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessagesResponse extends BaseResponse {
 @JsonProperty("Messages")
 private List<Message> Messages;

 public MessagesResponse(){ super();}

 public List<Message> getMessages(){
  return Messages;
 }

 public void setMessages(List<Message> Messages){
  this.Messages=Messages;
 }

}
