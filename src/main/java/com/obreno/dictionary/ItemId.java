/*
 * Holds a single id that Jackson fills from the JSON "Id" key.
 */
package com.obreno.dictionary;

import org.codehaus.jackson.annotate.JsonProperty;

public class ItemId {

    @JsonProperty("Id")
    private String id;

    public String getId() {
        return id;
    }
}
