/*
 * Error report sent as a request body. Jackson writes its six private fields under their own
 * names, and the class is also Java-serializable.
 */
package com.obreno.web.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class ErrorReport extends BaseRequest implements Serializable {

	/**
	 * Java serialization stores only these six fields. Lang sits in the non-serializable
	 * BaseRequest, so on deserialization its no-arg constructor runs and Lang comes back null.
	 */
	private String UserName;
	private String DeviceId;
	private String OS;
	private String ErrorTime;
	private String ErrorLevel;
	private String ErrorMessage;

	/**
	 * Every field starts as an empty string, so unset values go out as "" rather than null.
	 */
	public ErrorReport() {
		UserName = "";
		DeviceId = "";
		OS = "";
		ErrorTime = "";
		ErrorLevel = "";
		ErrorMessage = "";
	}

	public String getDeviceId() {
		return DeviceId;
	}

	public String getErrorLevel() {
		return ErrorLevel;
	}

	public String getErrorMessage() {
		return ErrorMessage;
	}

	public String getErrorTime() {
		return ErrorTime;
	}

	public String getOS() {
		return OS;
	}

	public String getUserName() {
		return UserName;
	}

	public void setDeviceId(String deviceId) {
		DeviceId = deviceId;
	}

	public void setErrorLevel(String errorLevel) {
		ErrorLevel = errorLevel;
	}

	public void setErrorMessage(String errorMessage) {
		ErrorMessage = errorMessage;
	}

	public void setErrorTime(String errorTime) {
		ErrorTime = errorTime;
	}

	public void setOS(String oS) {
		OS = oS;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}
}
