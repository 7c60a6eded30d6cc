/*
 * Reads the bundled default dictionary XML resource into GroupEntry objects, each carrying a list
 * of WordEntry objects. loadGroups walks the pull-parser events once. A group start tag opens a
 * new entry, each word start tag is appended to the open entry, and the group end tag adds that
 * entry to the result. The entry types are inner classes, so each instance is created through a
 * fresh outer DefaultDictionaryReader.
 */
package com.obreno.database;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.obreno.activity.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DefaultDictionaryReader {

    /**
     * label is not assigned by loadGroups and stays null on the groups it builds.
     */
    public class GroupEntry {

        public String name;
        public String dictionaryName;
        public String language;
        public String label;
        public List<WordEntry> words = new ArrayList<>();

    }

    public class WordEntry {

        /**
         * Argument order is word, transcription, translation; loadGroups passes the f, s and t
         * attributes in that order.
         */
        public WordEntry(String word, String transcription, String translation) {

            this.word = word;
            this.transcription = transcription;
            this.translation = translation;
        }

        public String word;
        public String transcription;
        public String translation;
    }


    /**
     * Streams R.xml.default_dictionary. Each group element yields a GroupEntry with its name and
     * dictionary attributes, and the entry is added to the list at its end tag. A document without
     * groups returns an empty list. A group's language attribute is read as well; without one the
     * group is meant for every language.
     */
    public static List<GroupEntry> loadGroups(final Context context) throws IOException, XmlPullParserException {

        XmlResourceParser parser;
        parser = context.getResources().getXml(R.xml.default_dictionary);

        int eventType = parser.getEventType();

        List<GroupEntry> groups = new ArrayList<>();

        GroupEntry currentGroup = null;

        try {
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("group".equals(parser.getName())) {
                        // Inner classes need an enclosing instance and this method is static, so a
                        // throwaway outer object is made for each entry.
                        currentGroup = new DefaultDictionaryReader().new GroupEntry();
                        currentGroup.name = parser.getAttributeValue(null, "name");
                        currentGroup.dictionaryName = parser.getAttributeValue(null, "dictionary");
                        currentGroup.language = parser.getAttributeValue(null, "language");
                    } else if ("word".equals(parser.getName())) {
                        // getAttributeValue returns null for a missing attribute, so a word
                        // without s gets a null transcription.
                        currentGroup.words.add(new DefaultDictionaryReader().new WordEntry(parser.getAttributeValue(null, "f"), parser.getAttributeValue(null, "s"), parser.getAttributeValue(null, "t")));
                    }
                } else if (eventType == XmlPullParser.END_TAG) {

                    if ("group".equals(parser.getName())) {
                        // Groups are added in document order, each one only when its end tag is
                        // reached.
                        groups.add(currentGroup);
                        currentGroup = null;
                    }

                }

                eventType = parser.next();
            }
        } finally {
            // Closes the parser whether parsing finishes normally or throws.
            parser.close();
        }

        return groups;
    }


}
