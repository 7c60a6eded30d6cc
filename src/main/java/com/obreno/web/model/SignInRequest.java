/*
 * Sign-in request body built in one step by its constructor, since there is no no-argument
 * constructor. Jackson writes the private fields under their own names.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class SignInRequest extends BaseRequest {
	private String DeviceId;
	private String DictionaryId;
	private String Os;
	private String Password;
	/**
	 * Lowercase field name, so the JSON key is promoCode. It is set only through setPromoCode.
	 */
	private String promoCode;
	private String Token;
	private String UserName;

	/**
	 * Maps login to UserName and regToken to Token. promoCode and Lang are left null.
	 */
	public SignInRequest(String login, String password, String dictionaryId,
						String regToken, String os, String deviceId) {
		// These defaults are overwritten by the os and deviceId arguments below, so the fields end
		// up holding the arguments even when those are null.
		Os = "android";
		DeviceId = "";
		UserName = login;
		Password = password;
		DictionaryId = dictionaryId;
		Token = regToken;
		Os = os;
		DeviceId = deviceId;
	}

	/**
	 * This getter and setDeviceId are the only accessors for DeviceId; the JSON key is
	 * "DeviceId" because fields are mapped directly.
	 */
	public String getDeviceId() {
		return DeviceId;
	}

	public String getDictionaryId() {
		return DictionaryId;
	}

	public String getPassword() {
		return Password;
	}

	public String getPromoCode() {
		return promoCode;
	}

	public String getToken() {
		return Token;
	}

	public String getUserName() {
		return UserName;
	}

	public void setDeviceId(String deviceId) {
		DeviceId = deviceId;
	}

	public void setDictionaryId(String dictionaryId) {
		DictionaryId = dictionaryId;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	public void setToken(String token) {
		Token = token;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}
}
