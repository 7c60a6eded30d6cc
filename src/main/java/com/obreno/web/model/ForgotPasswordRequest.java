/*
 * Jackson serializes this request from its fields alone, since getters and setters are hidden from
 * it.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * Sends Email, plus Lang inherited from BaseRequest.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class ForgotPasswordRequest extends BaseRequest {
	/**
	 * The field name is the JSON key, so renaming it changes what the server receives.
	 */
	private String Email;

	public ForgotPasswordRequest() {
		super();
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}
}
