package com.obreno.dictionary;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A bought dictionary, named by its store id, as sent in the purchase check.
 */
public class Dictionary {

    @JsonProperty("Id")
    private String id;

    public Dictionary() {
    }

    public Dictionary(String id) {
        this.id = id;
    }
}
