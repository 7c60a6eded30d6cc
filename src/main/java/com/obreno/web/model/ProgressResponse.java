/*
 * Response that adds no fields of its own to BaseResponse.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProgressResponse extends BaseResponse {
}
