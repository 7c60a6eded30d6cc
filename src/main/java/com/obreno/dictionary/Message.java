/*
 * A message that Jackson reads from JSON keys Id, Text and SentTime. Only id and text have
 * getters.
 */
package com.obreno.dictionary;

import org.codehaus.jackson.annotate.JsonProperty;

public class Message {

    @JsonProperty("Id")
    private String id;

    @JsonProperty("Text")
    private String text;

    @JsonProperty("SentTime")
    private String sentTime;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
