/*
 * Built on DeviceRequest, so it carries DeviceId and AuthRequest's fields as well as GetQuantity,
 * TasksObtained and TranId, each mapped directly to a JSON key.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class TasksObtainedResponse extends DeviceRequest {
	/**
	 * Both counts default to 0 and TranId to null when not set.
	 */
	private int GetQuantity;
	private int TasksObtained;
	private String TranId;

	public TasksObtainedResponse() {
		super();
	}

	public int getGetQuantity() {
		return GetQuantity;
	}

	public int getTasksObtained() {
		return TasksObtained;
	}

	public String getTranId() {
		return TranId;
	}

	public void setGetQuantity(int getQuantity) {
		GetQuantity = getQuantity;
	}

	public void setTasksObtained(int tasksObtained) {
		TasksObtained = tasksObtained;
	}

	public void setTranId(String tranId) {
		TranId = tranId;
	}
}
