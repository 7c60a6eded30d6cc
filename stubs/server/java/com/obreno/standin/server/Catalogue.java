package com.obreno.standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for the store data of the app's server (which cannot be had): the dictionaries with
 * their groups, words and sounds, the promo codes and the licence, read from
 * standin/catalogue.json. Every word has one sound; all sounds play the placeholder
 * standin/audio/silence.mp3.
 */
public class Catalogue {
    static final String SOUND = "standin/audio/silence.mp3";
    static final String FREE = "0,00";

    public String LicensePage;
    public String LicenseVersion;
    public List<PromoEntry> PromoCodes;
    public List<DictionaryEntry> Dictionaries;

    public static class PromoEntry {
        public String Code;
        public String Discount;
        public boolean Current;
    }

    public static class DictionaryEntry {
        public String Id;
        public String Name;
        public String ShortDescription;
        public String DescriptionPage;
        public String FirstLanguage;
        public String SecondLanguage;
        public String Version;
        public String Price;
        public String GooglePlayId;
        public List<GroupEntry> Groups;
    }

    public static class GroupEntry {
        public String Id;
        public String Name;
        public List<WordEntry> Words;
    }

    public static class WordEntry {
        public String Id;
        public String Word;
        public String Translation;
        public String Transcription;
        public AudioEntry Audio;
    }

    public static class AudioEntry {
        public String Id;
        public String Gender;
        public int Version;
    }

    private byte[] sound;

    static Catalogue load(ObjectMapper mapper) throws IOException {
        ClassLoader loader = Catalogue.class.getClassLoader();
        Catalogue catalogue;
        try (InputStream in = loader.getResourceAsStream("standin/catalogue.json")) {
            catalogue = mapper.readValue(in, Catalogue.class);
        }
        try (InputStream in = loader.getResourceAsStream(SOUND)) {
            catalogue.sound = IOUtils.toByteArray(in);
        }
        return catalogue;
    }

    DictionaryEntry dictionary(String id) {
        for (DictionaryEntry d : Dictionaries)
            if (d.Id.equalsIgnoreCase(id))
                return d;
        return null;
    }

    PromoEntry promo(String code) {
        for (PromoEntry p : PromoCodes)
            if (p.Code.equalsIgnoreCase(code.trim()))
                return p;
        return null;
    }

    PromoEntry currentPromo() {
        for (PromoEntry p : PromoCodes)
            if (p.Current)
                return p;
        return null;
    }

    /** The price after the promo's discount, written like the catalogue's prices ("84,15"). */
    static String price(DictionaryEntry d, PromoEntry promo) {
        if (promo == null)
            return d.Price;
        BigDecimal base = new BigDecimal(d.Price.replace(',', '.'));
        BigDecimal percent = new BigDecimal(100 - Integer.parseInt(promo.Discount));
        return base.multiply(percent).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP)
                .toPlainString().replace('.', ',');
    }

    /** The store product that sells the dictionary at the promo's price. */
    static String sku(DictionaryEntry d, PromoEntry promo) {
        return promo == null ? d.GooglePlayId : d.GooglePlayId + ".discount" + promo.Discount;
    }

    static boolean isFree(String price) {
        return FREE.equals(price);
    }

    static List<WordEntry> words(DictionaryEntry d) {
        List<WordEntry> words = new ArrayList<>();
        for (GroupEntry g : d.Groups)
            words.addAll(g.Words);
        return words;
    }

    /** Size of the dictionary's sounds in MB as the store lists it, "0" without sounds. */
    String audioSize(DictionaryEntry d) {
        long bytes = 0;
        for (WordEntry w : words(d))
            if (w.Audio != null)
                bytes += sound.length;
        if (bytes == 0)
            return "0";
        return String.format(Locale.US, "%.2f", Math.max(0.01, bytes / 1048576.0));
    }

    boolean hasAudio(DictionaryEntry d) {
        return !"0".equals(audioSize(d));
    }

    /**
     * The dictionary as word records: its root group, its groups, then their words, each with the
     * Russian word first and the English one second, as the app's built-in dictionary has them.
     */
    static List<Map<String, Object>> records(DictionaryEntry d) {
        List<Map<String, Object>> records = new ArrayList<>();
        records.add(record(d.Id, d.Name, "", 2, "", 0, ""));
        for (int i = 0; i < d.Groups.size(); i++) {
            GroupEntry g = d.Groups.get(i);
            records.add(record(g.Id, g.Name, d.Id, 0, "", i + 1, ""));
        }
        for (GroupEntry g : d.Groups)
            for (int i = 0; i < g.Words.size(); i++) {
                WordEntry w = g.Words.get(i);
                records.add(record(w.Id, w.Translation, g.Id, 1, w.Word, i + 1, w.Transcription));
            }
        return records;
    }

    private static Map<String, Object> record(String id, String first, String parent, int type,
                                              String second, int order, String transcription) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("FirstWord", first);
        r.put("LocalId", id);
        r.put("ObjType", type);
        r.put("RObjId", parent);
        r.put("SecondWord", second);
        r.put("SortOrder", order);
        r.put("Transcription", transcription);
        return r;
    }

    /** The file map: for each word with a sound, the word's id and the sound's summary. */
    static List<Map<String, Object>> reviews(DictionaryEntry d) {
        List<Map<String, Object>> reviews = new ArrayList<>();
        for (WordEntry w : words(d)) {
            if (w.Audio == null)
                continue;
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("LocalId", w.Audio.Id);
            summary.put("FirstWord", w.Word);
            summary.put("Language", d.FirstLanguage);
            summary.put("Gender", w.Audio.Gender);
            summary.put("Version", w.Audio.Version);
            List<Map<String, Object>> items = new ArrayList<>();
            items.add(summary);
            Map<String, Object> review = new LinkedHashMap<>();
            review.put("LocalId", w.Id);
            review.put("Items", items);
            reviews.add(review);
        }
        return reviews;
    }

    /** The dictionary whose words use the sound, or null. */
    DictionaryEntry dictionaryOfSound(String audioId) {
        for (DictionaryEntry d : Dictionaries)
            for (WordEntry w : words(d))
                if (w.Audio != null && w.Audio.Id.equals(audioId))
                    return d;
        return null;
    }

    byte[] sound() {
        return sound;
    }
}
