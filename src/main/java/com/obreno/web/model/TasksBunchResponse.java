/*
 * Response delivering a batch of tasks plus an IsLast marker, with unknown keys ignored.
 */
package com.obreno.web.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TasksBunchResponse extends TransactionBaseResponse {
	/**
	 * IsLast is a string, so callers must compare its text rather than test a boolean.
	 */
	@JsonProperty (value = "IsLast")
	private String IsLast;
	/**
	 * Null when the reply omits TasksBunch.
	 */
	@JsonProperty (value = "TasksBunch")
	private List<Task> TasksBunch;

	public TasksBunchResponse() {
		super();
	}

	public String getIsLast() {
		return IsLast;
	}

	public List<Task> getTasksBunch() {
		return TasksBunch;
	}

	public void setIsLast(String isLast) {
		IsLast = isLast;
	}

	public void setTasksBunch(List<Task> tasksBunch) {
		TasksBunch = tasksBunch;
	}
}
