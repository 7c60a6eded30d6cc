/*
 * Transaction request that adds a list of tasks under the TasksBunch key to the Password, TranId
 * and UserName of TransactionRequest.
 */
package com.obreno.web.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class TasksBunchRequest extends TransactionRequest {
	/**
	 * Each Task is written from its fields, so values keep the casing they were set with.
	 */
	@JsonProperty (value = "TasksBunch")
	private List<Task> TasksBunch;

	public List<Task> getTasksBunch() {
		return TasksBunch;
	}

	public void setTasksBunch(List<Task> tasksBunch) {
		TasksBunch = tasksBunch;
	}

}
