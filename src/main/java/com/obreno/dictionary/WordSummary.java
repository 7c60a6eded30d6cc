/*
 * Holds a summary of one word, which Jackson maps to and from JSON through its fields alone. Keys
 * missing from this class are skipped rather than failing. audioPath is filled only locally.
 */
package com.obreno.dictionary;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WordSummary {

    @JsonProperty("LocalId")
    private String localId;
    @JsonProperty("FirstWord")
    private String firstWord;
    @JsonProperty("Language")
    private String language;
    @JsonProperty("Gender")
    private String gender;
    /**
     * An int, so a JSON body without a Version key leaves it 0.
     */
    @JsonProperty("Version")
    private int version;
    /**
     * audioPath is never read from or written to JSON. It holds only what setAudioPath puts there.
     */
    @JsonIgnore
    private String audioPath;

    public String getLocalId() {
        return localId;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getFirstWord() {
        return firstWord;
    }

    public void setFirstWord(String firstWord) {
        this.firstWord = firstWord;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getVersion() {
        return version;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getAudioPath() {
        return audioPath;
    }
}
