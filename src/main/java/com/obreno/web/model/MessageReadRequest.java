/*
 * Request body reporting a read message, with user credentials, device, message id and read time
 * mapped field-for-field to JSON keys.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class MessageReadRequest extends BaseRequest {
	private String UserName;
	private String Password;
	private String DeviceId;
	private String MessageId;
	/**
	 * Read time is stored as text formatted by the caller.
	 */
	private String MessageReadTime;

	/**
	 * All five fields default to empty strings, so unset values serialize as "" instead of null.
	 */
	public MessageReadRequest() {
		UserName = "";
		Password = "";
		DeviceId = "";
		MessageId = "";
		MessageReadTime = "";
	}

	public String getDeviceId() {
		return DeviceId;
	}

	/**
	 * Returns the same DeviceId as getDeviceId. Jackson ignores getters here, so this adds no JSON
	 * key.
	 */
	public String getDeviceIde() {
		return DeviceId;
	}

	public String getMessageId() {
		return MessageId;
	}

	public String getMessageReadTime() {
		return MessageReadTime;
	}

	public String getPassword() {
		return Password;
	}

	public String getUserName() {
		return UserName;
	}

	public void setDeviceId(String deviceId) {
		DeviceId = deviceId;
	}

	public void setMessageId(String messageId) {
		MessageId = messageId;
	}

	public void setMessageReadTime(String messageReadTime) {
		MessageReadTime = messageReadTime;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}
}
