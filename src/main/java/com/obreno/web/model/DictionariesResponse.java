/*
 * Response listing dictionaries as ItemId entries under the Dictionaries key, on top of the
 * ErrorMessage and State from BaseResponse.
 */
package com.obreno.web.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import com.obreno.dictionary.ItemId;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DictionariesResponse extends BaseResponse{
	/**
	 * Stays null when the reply has no Dictionaries key.
	 */
	@JsonProperty(value = "Dictionaries")
	private List<ItemId> Dictionaries;

	public DictionariesResponse() {
		super();
	}

	public List<ItemId> getDictionaries() {
		return Dictionaries;
	}

	public void setDictionaries(List<ItemId> dictionaries) {
		Dictionaries = dictionaries;
	}

}
