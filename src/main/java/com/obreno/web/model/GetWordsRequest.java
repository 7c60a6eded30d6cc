/*
 * Request for a batch of words from one dictionary. The copy constructor derives a follow-up
 * request with RecordsObtained moved forward, and fields map straight to JSON keys of the same
 * names.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class GetWordsRequest extends BaseRequest {
	private String DeviceId;
	private String DictionaryId;
	private int GetQuantity;
	private String Password;
	private int RecordsObtained;
	private int ResponseVersion;
	private String UserName;

	/**
	 * Defaults: ResponseVersion 1, starting at record 0, asking for 15 records.
	 */
	public GetWordsRequest() {
		ResponseVersion = 1;
		RecordsObtained = 0;
		GetQuantity = 15;
	}

	public GetWordsRequest(GetWordsRequest original, int toAdd) {
		// Calling this() first resets GetQuantity to 15 and ResponseVersion to 1, so a custom
		// GetQuantity on the source request is not carried over.
		this();
		UserName = original.getUserName();
		Password = original.getPassword();
		DeviceId = original.getDeviceId();
		DictionaryId = original.getDictionaryId();
		// Example: a source at 30 with toAdd 15 yields 45. Lang is not copied and stays null.
		this.RecordsObtained = original.getRecordsObtained() + toAdd;
	}

	public String getDeviceId() {
		return DeviceId;
	}

	public String getDictionaryId() {
		return DictionaryId;
	}

	public int getGetQuantity() {
		return GetQuantity;
	}

	public String getPassword() {
		return Password;
	}

	public int getRecordsObtained() {
		return RecordsObtained;
	}

	public int getResponseVersion() {
		return ResponseVersion;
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

	public void setGetQuantity(int getQuantity) {
		GetQuantity = getQuantity;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public void setRecordsObtained(int recordsObtained) {
		RecordsObtained = recordsObtained;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

}
