/*
 * Connects to the game server on port 15000 and turns its byte stream into text messages. listen
 * blocks the calling thread. It reads 8-byte chunks into a pending buffer, cuts each message at a
 * NUL byte, decodes it as UTF-8, adds "\r\n" and passes it to the listener. A failure or a server
 * close instead passes null once and ends listen. send and disconnect use the streams that listen
 * opened, so they depend on listen having connected.
 */
package app.ui;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import app.codec2.GameSettings;

public class TcpClient extends Socket {
	private StringBuilder buffer = null;
	private boolean running = false;
	private OutputStream output;
	private InputStream input;
	private MessageListener listener = null;
	private Socket socket;

	public TcpClient(MessageListener listener) {
		this.listener = listener;
	}

	public void listen() {
		this.running = true;

		try {
			String TCPConnectionURL = GameSettings.serverHost("203.0.113.10");
			InetAddress serverAddr = InetAddress.getByName(TCPConnectionURL);

			this.socket = new Socket(serverAddr, 15000);
			this.output = this.socket.getOutputStream();

			this.input = this.socket.getInputStream();

			// A 20-byte message plus its NUL takes at least three reads of 8 bytes.
			byte[] buffer = new byte[8];
			int read = 0;
			ByteArrayOutputStream pending = new ByteArrayOutputStream();

			while (this.running) {
				this.buffer = new StringBuilder();

				// Each message ends with a NUL byte
				int end;
				while ((end = indexOfNul(pending)) < 0) {
					if ((read = this.input.read(buffer)) < 0) {
						throw new IOException("Connection closed by server");
					}
					pending.write(buffer, 0, read);
				}

				// Bytes after the NUL stay pending for the next message. For example, pending
				// "ab\0cd" yields "ab" and keeps "cd".
				byte[] bytes = pending.toByteArray();
				pending.reset();
				pending.write(bytes, end + 1, bytes.length - end - 1);

				if (this.buffer != null) {
					this.buffer.append(new String(bytes, 0, end, "UTF-8")).append("\r\n");
				}

				if ((this.buffer != null) && (this.listener != null)) {
					String message = this.buffer.toString();

					this.buffer = null;
					this.listener.onMessage(message);
				}
			}
		} catch (Exception e) {
			// A null message tells the listener that the connection has ended.
			if (this.listener != null) {
				this.listener.onMessage(null);
			}

			Log.e("TCP SI Error", "SI: Error", e);
			e.printStackTrace();
		}
	}

	/**
	 * If called before listen has connected, the null streams throw, and the exception is only
	 * printed.
	 */
	public void disconnect() {
		try {
			this.running = false;
			this.input.close();
			this.output.close();
			this.socket.close();
			this.buffer = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans a copy of the whole pending buffer and returns the first zero byte's index, or -1 if
	 * there is none.
	 */
	private static int indexOfNul(ByteArrayOutputStream pending) {
		byte[] bytes = pending.toByteArray();
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == 0) {
				return i;
			}
		}
		return -1;
	}

	public void send(String message) {
		try {
			// Uses the platform default charset and appends no NUL, so callers must add any
			// delimiter themselves.
			this.output.write(message.getBytes());
			this.output.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public interface MessageListener {
		public void onMessage(String message);
	}

	public enum ChannelType {
		gamefeed, GAMEANALIZER
	};
}
