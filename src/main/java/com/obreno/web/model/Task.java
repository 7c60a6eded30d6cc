/*
 * A task record read from JSON fields directly, plus a static filter that removes tasks whose
 * owner login does not match the saved credentials. The getters for Command, Id and RObjId
 * lower-case their values.
 */
package com.obreno.web.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import com.obreno.utils.AppSettings;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Task {

	// Drops tasks that belong to an owner other than the signed-in user
	public static List<Task> filterByOwner(ArrayList<Task> tasksList) {
		// Removes from a copy while iterating the input, so the loop never changes the list it
		// walks.
		ArrayList<Task> filtered = new ArrayList<Task>(tasksList);
		for (Task task : tasksList) {
			// Tasks with a null or empty owner are always kept.
			if (task.ownerLogin == null) {
				continue;
			}

			// Example: with login u1 and owners null, "", u1, u2, the first three are kept. With
			// no saved credentials, only null and "" survive. The comparison is case-sensitive.
			if (!AppSettings.hasSavedCredentials() && task.ownerLogin.length() > 0) {
				filtered.remove(task);
			}

			if (AppSettings.hasSavedCredentials() && !task.ownerLogin.equals(
					AppSettings.getCredentials().getLogin()) && task.ownerLogin.length() > 0) {
				filtered.remove(task);
			}
		}
		return filtered;
	}

	private String Command;
	private String FirstWord;
	private String Id;
	private int ObjType;
	private String ownerLogin;
	private String RObjId;

	private String SecondWord;

	public Task() {
		super();
	}

	public String getCommand() {
		// Throws if Command is null. The stored field and its JSON value keep the case they were
		// set with.
		return Command.toLowerCase();
	}

	public String getFirstWord() {
		return FirstWord;
	}

	public String getId() {
		return Id.toLowerCase();
	}

	public int getObjType() {
		return ObjType;
	}

	public String getOwnerLogin() {
		return ownerLogin;
	}

	public String getRObjId() {
		return RObjId.toLowerCase();
	}

	public String getSecondWord() {
		return SecondWord;
	}

	public void setCommand(String command) {
		Command = command;
	}

	public void setFirstWord(String firstWord) {
		FirstWord = firstWord;
	}

	public void setId(String id) {
		Id = id;
	}

	public void setObjType(int objType) {
		ObjType = objType;
	}

	public void setOwnerLogin(String ownerLogin) {
		this.ownerLogin = ownerLogin;
	}

	public void setRObjId(String rObjId) {
		RObjId = rObjId;
	}

	public void setSecondWord(String secondWord) {
		SecondWord = secondWord;
	}

}
