/*
 * Request body carrying a list of Dictionary objects with the user's name, password and device.
 * Fields map directly to JSON keys of the same names.
 */
package com.obreno.web.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonProperty;

import com.obreno.dictionary.Dictionary;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class DictionariesRequest extends BaseRequest {
	private String DeviceId;
	/**
	 * Each list element is serialized by Dictionary's own Jackson mapping, and a null list is
	 * written as JSON null rather than an empty array.
	 */
	@JsonProperty (value = "Dictionaries")
	private List<Dictionary> Dictionaries;
	private String Password;
	private String UserName;

	/**
	 * Lang comes from BaseRequest and stays null unless set.
	 */
	public DictionariesRequest() {
		super();
	}

	public String getDeviceId() {
		return DeviceId;
	}

	public List<Dictionary> getDictionaries() {
		return Dictionaries;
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

	public void setDictionaries(List<Dictionary> dictionaries) {
		Dictionaries = dictionaries;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}
}
