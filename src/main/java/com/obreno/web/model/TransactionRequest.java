/*
 * Request base carrying UserName, Password and a TranId under those exact JSON keys.
 * TasksBunchRequest extends it with a task list.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class TransactionRequest extends BaseRequest {
	@JsonProperty (value = "Password")
	private String Password;
	/**
	 * TranId is null until setTranId is called, and is then written under the key TranId.
	 */
	@JsonProperty (value = "TranId")
	private String TranId;
	@JsonProperty (value = "UserName")
	private String UserName;

	/**
	 * No defaults are assigned here.
	 */
	public TransactionRequest() {
		super();
	}

	public String getPassword() {
		return Password;
	}

	public String getTranId() {
		return TranId;
	}

	public String getUserName() {
		return UserName;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public void setTranId(String tranId) {
		TranId = tranId;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

}
