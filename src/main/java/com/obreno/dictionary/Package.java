/*
 * Describes a store package as read from JSON by Jackson through its @JsonProperty fields, mostly
 * kept as the raw strings received. It also carries screen state that is not part of the JSON:
 * list position, progress views, an icon, reviews, and enabled and flagged flags. Audio progress
 * views gather in one list. addAudioProgressView appends without limit, addAudioProgressViewCapped
 * trims old entries first, and getAudioProgressViews returns that same list.
 */
package com.obreno.dictionary;

import android.view.View;
import android.widget.ImageView;

import com.obreno.ui.widget.CircleProgressDownloadingAudio;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class Package {

    @JsonProperty("Id")
    private String id;

    /**
     * Defaults to an empty string, so getName returns "" rather than null when the JSON has no
     * Name key.
     */
    @JsonProperty("Name")
    private String name = "";

    @JsonProperty("ShortDescription")
    private String shortDescription;

    @JsonProperty("DescriptionUrl")
    private String descriptionUrl;

    @JsonProperty("FirstLanguage")
    private String firstLanguage;

    @JsonProperty("SecondLanguage")
    private String secondLanguage;

    /**
     * WordCount and HasAudio stay as strings from the JSON. No parsing happens in this class.
     */
    @JsonProperty("WordCount")
    private String wordCount;

    @JsonProperty("HasAudio")
    private String hasAudio;

    @JsonProperty("Version")
    private String version;

    @JsonProperty("Action")
    private String action;

    /**
     * Like name, defaults to "" so a missing Price key does not leave it null.
     */
    @JsonProperty("Price")
    private String price = "";

    @JsonProperty("AppStoreId")
    private String appStoreId;

    @JsonProperty("GooglePlayId")
    private String googlePlayId;

    @JsonProperty("AudioSize")
    private String audioSize;

    /**
     * Both start false and change only through their setters.
     */
    private boolean downloading = false;
    private boolean audioPlaying = false;

    /**
     * Holds the progress views of rows showing this package's audio download, with the newest at
     * the end.
     */
    @JsonIgnore
    private ArrayList<CircleProgressDownloadingAudio> audioProgressViews = new ArrayList<CircleProgressDownloadingAudio>();

    @JsonIgnore
    private ImageView icon;


    @JsonProperty("DownloadedFromThisDevice")
    private String downloadedFromThisDevice;
    @JsonProperty("Downloads")
    private String downloads;
    @JsonProperty("DownloadLimit")
    private String downloadLimit;


    /**
     * Zero until setPosition is called.
     */
    @JsonIgnore
    private int position;
    @JsonIgnore
    private View progressView = null;
    /**
     * Stays null until setReviews is called, so getReviews can return null.
     */
    @JsonIgnore
    private List<Review> reviews = null;

    /**
     * Starts true and changes only through setEnabled.
     */
    @JsonIgnore
    private boolean enabled = true;

    @JsonIgnore
    private boolean flagged = false;




    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setProgressView(View progressView) {
        this.progressView = progressView;
    }

    /**
     * Appends with no size limit. The capped variant below trims before appending.
     */
    public void addAudioProgressView(CircleProgressDownloadingAudio progressView) {
        audioProgressViews.add(progressView);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setReviews(List<Review> reviews) {
        this.reviews = reviews;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public View getProgressView() {
        return progressView;
    }

    /**
     * The loop bound shrinks as i grows. With 11 entries it removes 4 and keeps the newest 7, and
     * the add then makes 8. Lists of 10 or fewer are never trimmed.
     */
    public void addAudioProgressViewCapped(CircleProgressDownloadingAudio progressView) {
        // Remove the oldest entries so that the list does not keep growing
        if (audioProgressViews.size() > 10) {
            for (int i = 0; i < audioProgressViews.size() - 3; i++) {
                // Index 0 is the oldest entry, because additions always go to the end.
                audioProgressViews.remove(0);
            }
        }
        audioProgressViews.add(progressView);   // adds new progress bars to the end all the time
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAudioPlaying(boolean audioPlaying) {
        this.audioPlaying = audioPlaying;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /**
     * The download icon of the row showing this package, or null while none is known.
     */
    @JsonIgnore
    public View getDownloadIcon() {
        return icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the live list, not a copy, so changes made by a caller change this package's list.
     */
    public ArrayList<CircleProgressDownloadingAudio> getAudioProgressViews() {
        return audioProgressViews;
    }

    public void setGooglePlayId(String googlePlayId) {
        this.googlePlayId = googlePlayId;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    public boolean isAudioPlaying() {
        return audioPlaying;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public String getAudioSize() {
        return audioSize;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getFirstLanguage() {
        return firstLanguage;
    }

    public String getWordCount() {
        return wordCount;
    }

    public String getHasAudio() {
        return hasAudio;
    }

    public String getVersion() {
        return version;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescriptionUrl() {
        return descriptionUrl;
    }

    public String getPrice() {
        return price;
    }

    public String getAction() {
        return action;
    }

    public String getSecondLanguage() {
        return secondLanguage;
    }

    public String getGooglePlayId() {
        return googlePlayId;
    }
}
