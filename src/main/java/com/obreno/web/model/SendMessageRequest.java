/*
 * Request body for sending a message with user, device, OS and send time. Fields map directly to
 * JSON keys of the same names.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class SendMessageRequest extends BaseRequest {
	private String UserName;
	private String DeviceId;
	private String Os;
	private String SentTime;
	/**
	 * Lowercase field name, so its JSON key is message while the others are capitalized.
	 */
	private String message;

	/**
	 * Every field starts as an empty string, so unset values are sent as "" rather than null.
	 */
	public SendMessageRequest() {
		super();
		UserName = "";
		DeviceId = "";
		Os = "";
		SentTime = "";
		message = "";
	}

	public String getDeviceId() {
		return DeviceId;
	}

	public String getMessage() {
		return message;
	}

	public String getOs() {
		return Os;
	}

	public String getSentTime() {
		return SentTime;
	}

	public String getUserName() {
		return UserName;
	}

	public void setDeviceId(String deviceId) {
		DeviceId = deviceId;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setOs(String os) {
		Os = os;
	}

	public void setSentTime(String sentTime) {
		SentTime = sentTime;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}
}
