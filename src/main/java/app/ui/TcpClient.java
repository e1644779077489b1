package app.ui;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import app.codec2.GameSettings;

/**
 * listen() connects and then loops on the calling thread, so it must run off the Android main
 * thread. Each NUL-terminated message goes to the listener.
 */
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

			while (this.running) {
				byte[] buffer = new byte[8];
				int read = 0;

				this.buffer = new StringBuilder();

				// Each message ends with a NUL byte
				while ((read = this.input.read(buffer)) > 0) {
					String temp = new String(buffer, 0, read, "UTF-8");

					if (this.buffer == null) {
						continue;
					}

					if (!temp.contains("\0")) {
						this.buffer.append(temp);
					} else {
						// The NUL becomes "\r\n", so delivered messages end with a line break.
						temp = temp.replaceAll("\0", "\r\n");
						this.buffer.append(temp);

						break;
					}
				}

				if ((this.buffer != null) && (this.listener != null)) {
					String message = this.buffer.toString();

					// The buffer is cleared before the callback, so a message is delivered only
					// once.
					this.buffer = null;
					this.listener.onMessage(message);
				}
			}
		} catch (Exception e) {
			// Any exception, including a failed connect, ends listening and reaches the listener
			// as a null message.
			if (this.listener != null) {
				this.listener.onMessage(null);
			}

			Log.e("TCP SI Error", "SI: Error", e);
			e.printStackTrace();
		}
	}

	/**
	 * Closing the socket makes a blocked read throw, so the listener then also receives null.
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

	public void send(String message) {
		try {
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
