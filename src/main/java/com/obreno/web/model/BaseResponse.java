/*
 * Common response shape: the JSON keys ErrorMessage and State bind to the private fields, and
 * unknown keys are skipped instead of failing deserialization.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseResponse {
	@JsonProperty (value = "ErrorMessage")
	private String ErrorMessage;
	/**
	 * A reply without State leaves it at 0.
	 */
	@JsonProperty (value = "State")
	private int State;

	public BaseResponse() {
		super();
	}

	public String getErrorMessage() {
		return ErrorMessage;
	}

	public int getState() {
		return State;
	}

	public void setErrorMessage(String errorMessage) {
		ErrorMessage = errorMessage;
	}

	public void setState(int state) {
		State = state;
	}

}
