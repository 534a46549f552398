/*
 * compress encodes text as UTF-8, gzips it and returns one line of Base64; uncompress trims,
 * decodes and inflates the input and rebuilds the text. Both return "" on failure, so callers
 * cannot tell a failed decode from an empty payload.
 */
package com.zalvafen.ahgbjyv2.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 分享口令：gzip 压缩后 Base64 成一行文本，uncompress 反向还原
 */
public class GzipUtils {

    public static String compress(String str) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes("UTF-8"));
            gzip.close();
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String uncompress(String str) {
        try {
            // DEFAULT decoding accepts line breaks inside pasted text. Bad Base64 throws
            // IllegalArgumentException and non-gzip bytes throw an IOException, and both are
            // caught below.
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(str.trim(), Base64.DEFAULT)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = gzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            gzip.close();
            return out.toString("UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }
}
