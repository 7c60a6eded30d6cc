/*
 * Request body for audio files. Jackson reads and writes the private fields directly, so JSON keys
 * match field names such as AudioFileId and DeviceId, and the accessors are never consulted.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class AudioRequest extends BaseRequest{
	private String[] AudioFileId;
	private String DeviceId;
	private String Password;
	private String Os;
	private String UserName;

	public AudioRequest() {
		super();
		// Os has no accessor, but Jackson still writes it as "android" because fields are
		// serialized directly.
		Os = "android";
	}
	public String[] getAudioFileId() {
		return AudioFileId;
	}
	public String getDeviceId() {
		return DeviceId;
	}
	public String getPassword() {
		return Password;
	}
	public String getUserName() {
		return UserName;
	}
	public void setAudioFileId(String[] audioFileId) {
		AudioFileId = audioFileId;
	}
	public void setDeviceId(String deviceId) {
		DeviceId = deviceId;
	}
	public void setPassword(String password) {
		Password = password;
	}
	public void setUserName(String userName) {
		UserName = userName;
	}
}
