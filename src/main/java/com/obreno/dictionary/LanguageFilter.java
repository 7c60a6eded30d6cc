/*
 * Holds one word entry with its translation, group, dictionary name and owner login. filterByOwner
 * drops the entries that belong to someone other than the saved user.
 */
package com.obreno.dictionary;

import com.obreno.utils.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class LanguageFilter {
    public String id;
    public String word;
    public String translation;
    public String groupId;
    public String groupName;
    public String dictionaryName;
    public String ownerLogin;

    public LanguageFilter(String id, String word, String translation, String groupId, String groupName, String dictionaryName, String ownerLogin) {
        this.id = id;
        this.word = word;
        this.translation = translation;
        this.groupId = groupId;
        this.groupName = groupName;
        this.dictionaryName = dictionaryName;
        this.ownerLogin = ownerLogin;
    }

    /**
     * Copies the list and removes from the copy while looping over the original, so the loop is
     * not disturbed. Null or empty owners are kept. Without saved credentials every owned entry
     * goes. With credentials the owner must equal the login exactly, case included. So owner
     * "Anna" is dropped for login "anna", which WordItem.filterByOwner would keep.
     */
    public static List<LanguageFilter> filterByOwner(ArrayList<LanguageFilter> items) {
        List<LanguageFilter> result = new ArrayList<LanguageFilter>(items);

        for (LanguageFilter wi : items) {
            if (wi.ownerLogin != null) {
                if (AppSettings.hasSavedCredentials() == false && wi.ownerLogin.length() > 0) {
                    result.remove(wi);
                }
                if (AppSettings.hasSavedCredentials() == true) {
                    if (!wi.ownerLogin.equals(AppSettings.getCredentials().getLogin()) && wi.ownerLogin.length() > 0) {
                        result.remove(wi);
                    }
                }

            }
        }
        return result;
    }
}
