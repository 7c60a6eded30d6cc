package com.obreno.web;

import com.obreno.utils.FileUtils;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HTTP side of every server request: the request model goes out as a JSON POST body and the reply
 * is read with the shared Jackson mapper. A reply state other than HTTP 200, or a failed
 * connection, is an IOException, which RoboSpice hands to the listener as a failure.
 */
public class HttpRequester {

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * The MD5 pair of the last audio archive: the one computed from the saved body and the one the
     * server sent in the Content-MD5 header (lower-case hex). Set by every postForBytes call.
     */
    public static volatile String lastComputedMd5;
    public static volatile String lastServerMd5;

    public static ObjectMapper getMapper() {
        return mapper;
    }

    public static <T> T postJson(String url, Object body, Class<T> type) throws IOException {
        HttpURLConnection connection = post(url, body);
        try {
            InputStream in = connection.getInputStream();
            try {
                return mapper.readValue(in, type);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Saves the reply body (a zip archive) as a new file in FileUtils.getTempDir() and checks its
     * MD5 against the server's. Returns the file name, relative to the temp dir, as bytes; on a
     * mismatch the file is deleted and null is returned.
     */
    public static byte[] postForBytes(String url, Object body) throws IOException {
        HttpURLConnection connection = post(url, body);
        try {
            lastServerMd5 = connection.getHeaderField("Content-MD5");
            MessageDigest digest = newMd5Digest();
            File archive = File.createTempFile("audio", ".zip", new File(FileUtils.getTempDir()));
            InputStream in = new DigestInputStream(connection.getInputStream(), digest);
            OutputStream out = new FileOutputStream(archive);
            try {
                IOUtils.copy(in, out);
            } finally {
                in.close();
                out.close();
            }
            lastComputedMd5 = toHex(digest.digest());
            if (!lastComputedMd5.equalsIgnoreCase(lastServerMd5)) {
                archive.delete();
                return null;
            }
            return archive.getName().getBytes();
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection post(String url, Object body) throws IOException {
        byte[] data = mapper.writeValueAsBytes(body);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setFixedLengthStreamingMode(data.length);
        try {
            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " from " + url);
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
        return connection;
    }

    private static MessageDigest newMd5Digest() throws IOException {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
