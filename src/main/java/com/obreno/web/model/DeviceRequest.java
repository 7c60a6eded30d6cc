/*
 * Extends AuthRequest with a DeviceId, written to JSON under the key DeviceId because fields are
 * mapped directly and getters are ignored.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class DeviceRequest extends AuthRequest{
	private String DeviceId;

	public DeviceRequest() {
		super();
	}

	public String getDeviceId() {
		return DeviceId;
	}

	public void setDeviceId(String deviceId) {
		DeviceId = deviceId;
	}

}
