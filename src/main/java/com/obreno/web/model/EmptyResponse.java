/*
 * Response that adds nothing to BaseResponse, and unknown reply keys are ignored.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmptyResponse extends BaseResponse {
}
