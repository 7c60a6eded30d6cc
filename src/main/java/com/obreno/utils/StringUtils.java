package com.obreno.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The text encoding of the login and password inside a purchase's developer payload. The payload's
 * parts are separated by "@", so each value is stored as Base64 of its UTF-8 bytes, which never
 * contains "@".
 */
public class StringUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        return Base64.encodeToString(value.getBytes(UTF8), Base64.NO_WRAP);
    }

    public static String decode(String value) {
        if (value == null) {
            return "";
        }
        return new String(Base64.decode(value, Base64.NO_WRAP), UTF8);
    }
}
