/*
 * A word record read from JSON by field, skipping unknown keys. The LocalId and RObjId getters
 * return lower-cased values, while the fields keep the case they were received in.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * This class holds data for one word/phrase
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WordRecord {

	private String FirstWord;
	private String LocalId;
	/**
	 * ObjType and SortOrder are ints, so they read as 0 when absent from the JSON.
	 */
	private int ObjType;
	private String RObjId;
	private String SecondWord;
	private int SortOrder;
	private String Transcription;

	public WordRecord() {
		super();
	}

	public String getFirstWord() {
		return FirstWord;
	}

	public String getLocalId() {
		// Throws NullPointerException if LocalId was never set, and RObjId's getter behaves the
		// same way.
		return LocalId.toLowerCase();
	}

	public int getObjType() {
		return ObjType;
	}

	public String getRObjId() {
		// Lower-casing lets ids compare equal regardless of the case they arrived in.
		return RObjId.toLowerCase();
	}

	public String getSecondWord() {
		return SecondWord;
	}

	public int getSortOrder() {
		return SortOrder;
	}

	public String getTranscription() {
		return Transcription;
	}

	public void setFirstWord(String firstWord) {
		FirstWord = firstWord;
	}

	public void setLocalId(String localId) {
		LocalId = localId;
	}

	public void setObjType(int objType) {
		ObjType = objType;
	}

	public void setRObjId(String rObjId) {
		RObjId = rObjId;
	}

	public void setSecondWord(String secondWord) {
		SecondWord = secondWord;
	}

	public void setSortOrder(int sortOrder) {
		SortOrder = sortOrder;
	}

	public void setTranscription(String transcription) {
		Transcription = transcription;
	}

}
