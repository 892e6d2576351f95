/*
 * Hashes a whole file's contents with MessageDigest in 8 KB chunks and turns the digest into hex
 * text. Any failure, from a missing file to an unavailable algorithm, is printed and becomes null,
 * and the stream is closed either way.
 */
package com.oblatix.sports.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {
    /** The file's MD5 in lower-case hex, or null when it cannot be read. */
    public static String getFileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, and only the first n bytes of the buffer
            // are new on each pass.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two digits, so the result always has 32 characters, and "%02x"
                // keeps the leading zero of a byte such as 0x0a.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
