/*
 * Request body carrying only a DictionaryId, serialized from the field under the same key.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class DictionaryIdRequest extends BaseRequest{
	private String DictionaryId;

	public DictionaryIdRequest() {
		super();
	}

	/**
	 * Convenience constructor. BaseRequest's constructor still runs implicitly, which leaves Lang
	 * null.
	 */
	public DictionaryIdRequest(String dictionaryId) {
		DictionaryId = dictionaryId;
	}

	public String getDictionaryId() {
		return DictionaryId;
	}

	public void setDictionaryId(String dictionaryId) {
		DictionaryId = dictionaryId;
	}
}
