package com.obreno.dictionary;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.List;

/**
 * One word's entry in a dictionary's file map: the server id of the word and the audio files
 * that belong to it. Jackson reads and writes the fields directly.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Review {

    @JsonProperty("LocalId")
    private String id;
    @JsonProperty("Items")
    private List<WordSummary> items;

    public String getId() {
        return id;
    }

    public List<WordSummary> getItems() {
        return items;
    }
}
