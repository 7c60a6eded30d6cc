/*
 * One page of the file map: the IsLast flag as text and the Reviews on that page. GetFileMapAction
 * compares IsLast lowercased against "true" and "false", and overwrites Records with all collected
 * pages.
 */
package com.obreno.web.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import com.obreno.dictionary.Review;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileMapResponse extends BaseResponse {
 @JsonProperty("IsLast")
 String isLast;

 @JsonProperty("Records")
 List<Review> records;

 public FileMapResponse() {}

 public String getIsLast(){
  return isLast;
 }

 public List<Review> getRecords(){
  return records;
 }

 public void setIsLast(String last){
  this.isLast = last;
 }

 public void setRecords(List<Review> records) {
  this.records = records;
 }
}
