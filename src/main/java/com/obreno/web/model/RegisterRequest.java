/*
 * Registration request body carrying email, password and user name, with each field bound to a
 * JSON key of the same name.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class RegisterRequest extends BaseRequest{
	/**
	 * The explicit names pin the capitalized keys Email, Password and UserName, which field
	 * auto-detection would also produce.
	 */
	@JsonProperty(value = "Email")
	private String Email;
	@JsonProperty(value = "Password")
	private String Password;
	@JsonProperty(value = "UserName")
	private String UserName;

	/**
	 * Fields stay null until set.
	 */
	public RegisterRequest() {
		super();
	}

	public String getEmail() {
		return Email;
	}

	public String getPassword() {
		return Password;
	}

	public String getUserName() {
		return UserName;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}
}
