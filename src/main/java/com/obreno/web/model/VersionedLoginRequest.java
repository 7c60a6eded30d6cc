/*
 * Login request body with user name, password and a version string, each field written directly
 * under its own name.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class VersionedLoginRequest extends BaseRequest{
	private String Password;
	private String UserName;
	/**
	 * Version is free text, and nothing here checks its format.
	 */
	private String Version;

	/**
	 * All three fields stay null until set.
	 */
	public VersionedLoginRequest() {
		super();
	}

	public String getPassword() {
		return Password;
	}

	public String getUserName() {
		return UserName;
	}

	public String getVersion() {
		return Version;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public void setVersion(String version) {
		Version = version;
	}

}
