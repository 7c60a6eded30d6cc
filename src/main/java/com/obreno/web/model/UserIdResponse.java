/*
 * Response carrying a UserId under that key, with the same shape as UserIdLookupResponse.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserIdResponse extends BaseResponse {
	/**
	 * Stays null if no UserId arrives.
	 */
	@JsonProperty(value = "UserId")
	private String UserId;

	public UserIdResponse() {
		super();
	}

	public String getUserId() {
		return UserId;
	}

	public void setUserId(String userId) {
		UserId = userId;
	}

}
