/*
 * Reply of /actions/logstat with no fields beyond the base response.
 */
package com.obreno.web.model;

public class LogStatResponse extends BaseResponse {
 public LogStatResponse() {
  super();
 }
}
