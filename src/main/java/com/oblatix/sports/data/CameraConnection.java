/*
 * Opens a raw socket to the camera on port 80 and sends a minimal HTTP GET with Connection: close.
 * It then reads the response headers byte by byte into a buffer, leaving the stream positioned at
 * the body for getInputStream callers. The host is one of two fixed addresses, chosen by whether
 * the device is on a hotspot Wi-Fi and passed through DeviceUtils.cameraHost. Connection or I/O
 * errors are only printed, so the fields can stay null, and close tolerates that.
 */
package com.oblatix.sports.data;

import com.oblatix.sports.common.DeviceUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class CameraConnection {

	private Socket socket = null;
	private BufferedInputStream in = null;
	private BufferedWriter writer = null;
	private String headers = null;

	public CameraConnection(String url, int socketSizeInBytes) {
		final String host;
		if (!DeviceUtils.isHotspotWifi()) {
			host = DeviceUtils.cameraHost("10.15.12.1");
		} else {
			host = DeviceUtils.cameraHost("192.168.42.1");
		}
		try {
			// A non-positive requested size falls back to 8192 bytes; the same value sizes both
			// the header buffer and the stream buffer.
			int socketSize = 8192;
			if (socketSizeInBytes > 0) {
				socketSize = socketSizeInBytes;
			}
			socket = new Socket(host, 80);
			byte[] buffer = new byte[socketSize];

			writer = new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream(), "UTF8"));
			in = new BufferedInputStream(socket.getInputStream(), socketSize);

			String get = "GET " + url + " HTTP/1.1\r\n";
			String hostHead = "Host: " + host + "\r\n";
			writer.write(get);
			writer.write(hostHead);
			writer.write("Connection: close\r\n");
			writer.write("\r\n");
			writer.flush();
			// The mark lets a caller reset to the start of the response, as long as no more than
			// socketSize bytes have been read since.
			in.mark(socketSize);
			// read the response headers up to the blank line
			int c, i = 0;
			while (i < buffer.length - 1 && (c = in.read()) != -1) {
				buffer[i] = ((byte) (c & 0x000000FF));
				// The loop stops once the last four bytes are CR LF CR LF, the blank line ending
				// the headers. It also stops at end of stream or when the buffer is one byte short
				// of full.
				if (i > 3 && buffer[i - 3] == 13 && buffer[i - 2] == 10
						&& buffer[i - 1] == 13 && buffer[i] == 10) {
					break;
				}
				i++;
			}
			buffer[i] = '\0';
			// The header text spans bytes 0 to i-1, which leaves out the final LF of the
			// terminator when it was found.
			headers = new String(buffer, 0, i);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public BufferedInputStream getInputStream() {
		return in;
	}

	public void close() {
		try {
			if (in != null) {
				in.close();
			}
			if (writer != null) {
				writer.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
	}

}
