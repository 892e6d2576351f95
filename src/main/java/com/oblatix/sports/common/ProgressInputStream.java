/*
 * Wraps the stream of a file being uploaded over FTP. After every successful read it passes the
 * running byte total and the file to the transfer callback.
 */
package com.oblatix.sports.common;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reports "ftp upload loading" with the bytes read so far of the file being uploaded. */
public class ProgressInputStream extends FilterInputStream {
    private final FTPOption.TransferCallback callback;
    private final File file;
    /**
     * Cumulative and never reset. For example, reads of 8192 and 4000 bytes make the callback see
     * 8192 and then 12192.
     */
    private long count;

    public ProgressInputStream(InputStream in, FTPOption.TransferCallback callback, File file) {
        super(in);
        this.callback = callback;
        this.file = file;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // The end of the stream (-1) is not reported.
        if (b >= 0) {
            report(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = super.read(buffer, offset, length);
        // Zero-byte reads and the end of the stream report nothing.
        if (n > 0) {
            report(n);
        }
        return n;
    }

    private void report(int n) {
        count += n;
        // Runs on whichever thread is reading, once for every chunk read.
        callback.onProgress("ftp upload loading", count, file);
    }
}
