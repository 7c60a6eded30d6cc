/*
 * One page of dictionary records for GetDictionaryAction: IsLast as text, read there as "true" or
 * "false" after lowercasing, and the WordRecords of this page. Unknown JSON keys are skipped.
 */
package com.obreno.web.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PagedRecordsResponse extends BaseResponse {
 @JsonProperty("IsLast")
 private String IsLast;
 @JsonProperty("Records")
 private List<WordRecord> Records;

 public PagedRecordsResponse() {}

 public String getIsLast(){
  return IsLast;
 }

 public List<WordRecord> getRecords() {
  return Records;
 }

 public void setIsLast(String last){
  this.IsLast = last;
 }

 public void setRecords(List<WordRecord> records) {
  Records = records;
 }
}
