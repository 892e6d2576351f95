/*
 * Uploads local files to the camera's FTP server with Apache Commons Net and reports each stage
 * through a TransferCallback. upload builds a fresh client, connects and logs in, streams the file
 * through a progress wrapper, then always disconnects. The file streams are kept in fields so that
 * disconnect can close them.
 */
package com.oblatix.sports.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPOption {

    /**
     * Created on the first getInstance call and reused afterwards; the constructor stays public,
     * so other instances can also exist.
     */
    private static FTPOption instance;

    private String host;

    private int port;

    private String user;

    private String password;

    /**
     * Replaced by upload on every call, so a connection made before upload is not reused.
     */
    public FTPClient client;

    BufferedInputStream bufferedInputStream = null;

    FileInputStream fileInputStream = null;

    ProgressInputStream progressInputStream = null;

    /**
     * Receives a status text, a byte count and the file; after disconnect the file passed is null.
     */
    public static interface TransferCallback {
        void onProgress(String status, long localSize, File localFile);
    }

    public static FTPOption getInstance() {
        if (instance == null) {
            instance = new FTPOption();
        }
        return instance;
    }

    public FTPOption() {
        // The host depends on which camera subnet the phone is on; on neither it stays null and
        // connect fails.
        if (DeviceUtils.isHotspotWifi()) {
            host = DeviceUtils.cameraHost("192.168.42.1");
        } else if (DeviceUtils.isDeviceWifi()) {
            host = DeviceUtils.cameraHost("10.15.12.1");
        }
        Logger.debug("FTPOption", host);
        // Standard FTP control port, with empty user name and password.
        port = 21;
        user = "";
        password = "";
        client = new FTPClient();
    }

    private void disconnectWithCallback(TransferCallback callback) {
        disconnect();
        callback.onProgress("ftp disconnect success", 0, null);
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean upload(File file, long percent, TransferCallback callback) {
        boolean result = false;
        // A new client is never connected, so connect() is tried on each upload.
        client = new FTPClient();
        if (file != null) {
            if (!client.isConnected()) {
                if (!connect()) {
                    callback.onProgress("ftp connect fail", 0, file);
                } else {
                    callback.onProgress("ftp connect success", 0, file);
                }
            } else {
                callback.onProgress("ftp connect success", 0, file);
            }
            // The transfer is attempted even when connect failed; its IOException is then caught
            // and result stays false.
            try {
                client.changeWorkingDirectory("");
                client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                client.setBufferSize(1024);

                fileInputStream = new FileInputStream(file);
                Logger.debug("FTPOption", "fileInputStream.available()==" + fileInputStream.available());
                bufferedInputStream = new BufferedInputStream(fileInputStream);
                // Wraps the buffered stream together with the callback and file before handing it
                // to storeFile.
                progressInputStream = new ProgressInputStream(bufferedInputStream, callback, file);
                // Stores under the bare file name in the server's working directory; true only
                // when the server confirms completion.
                result = client.storeFile(file.getName(), progressInputStream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the underlying file stream, which also releases the wrappers' only
                // resource.
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (result) {
                callback.onProgress("ftp upload success", file.length(), file);
            } else {
                callback.onProgress("ftp upload tail", 0, file);
            }
            // Runs after success or failure, so the callback always ends with the disconnect
            // message.
            disconnectWithCallback(callback);
        }
        // False when file is null, in which case no callback fires at all.
        return result;
    }

    public boolean connect() {
        try {
            client.connect(host, port);
            int reply = client.getReplyCode();
            // A non-2xx reply after connecting or after login drops the link and ends in the
            // catch, returning false.
            if (!FTPReply.isPositiveCompletion(reply)) {
                client.disconnect();
                throw new IOException("connect fail: " + reply);
            }
            client.login(user, password);
            reply = client.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                client.disconnect();
                throw new IOException("connect fail: " + reply);
            } else {
                // Passive mode and binary type are set only after a successful login, so every
                // transfer is byte-exact.
                client.enterLocalPassiveMode();
                client.setFileType(FTP.BINARY_FILE_TYPE);
            }
            return true;
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Closes any open file stream first, then returns true only if a connected client was
     * disconnected without error.
     */
    public boolean disconnect() {
        boolean succ = false;
        if (client != null) {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (client.isConnected()) {
                    client.disconnect();
                    succ = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return succ;
    }

}
