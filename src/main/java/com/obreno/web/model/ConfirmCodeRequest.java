/*
 * Request body for confirming a code. Jackson maps the five private fields straight to JSON keys
 * of the same names and ignores the accessors.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class ConfirmCodeRequest extends BaseRequest{
	/**
	 * Every field starts null and is written as JSON null until set, since no defaults are
	 * assigned.
	 */
	private String Code;
	private String DeviceId;
	private String DictionaryId;
	/**
	 * RequestTime is plain text, so its format is whatever the caller supplies.
	 */
	private String RequestTime;
	private String UserName;

	public ConfirmCodeRequest() {
		super();
	}

	public String getCode() {
		return Code;
	}

	public String getDeviceId() {
		return DeviceId;
	}

	public String getDictionaryId() {
		return DictionaryId;
	}

	public String getRequestTime() {
		return RequestTime;
	}

	public String getUserName() {
		return UserName;
	}

	public void setCode(String code) {
		Code = code;
	}

	public void setDeviceId(String deviceId) {
		DeviceId = deviceId;
	}

	public void setDictionaryId(String dictionaryId) {
		DictionaryId = dictionaryId;
	}

	public void setRequestTime(String requestTime) {
		RequestTime = requestTime;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

}
