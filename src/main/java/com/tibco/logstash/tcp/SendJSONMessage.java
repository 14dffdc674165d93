package com.tibco.logstash.tcp;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Sends a message over a TCP socket connection to the given address and port
 */
public class SendJSONMessage {

	/**
	 * Shared by every call; each connect replaces both.
	 */
	private static Socket socket = null;
	private static DataOutputStream os = null;

	/**
	 * Connect to the host and send the message
	 * 
	 * @param hostname
	 *            - Hostname to connect
	 * @param port
	 *            - Port
	 * @param timeout
	 *            - Timeout connection in milliseconds
	 * @param message
	 *            - Message to send
	 * @throws Exception
	 *             - Throws a Exception if there is some error.
	 */
	public static synchronized void sendMessage(String hostname, int port, int timeout,
			String message) throws Exception {
		try {
			connect(hostname, port, timeout);
			putMessage(message);
		} finally {
			// Closing the stream also closes the socket. If connect fails, os still holds the
			// previous call's stream, or null on the first call.
			if (os != null) {
				os.close();
			}
		}

	}
	
	/**
	 * Open the TCP connection
	 * 
	 * @param hostname - Hostname to connect
	 * @param port - Port 
	 * @param timeout - Timeout connection in milliseconds
	 * @throws IOException - Throws an IOException if there is some error.
	 */
	private static void connect(String hostname, int port, int timeout)
			throws UnknownHostException, IOException {
		socket = new Socket();
		// A timeout of 0 waits without limit.
		socket.connect(new InetSocketAddress(hostname, port), timeout);
		os = new DataOutputStream(new BufferedOutputStream(
				socket.getOutputStream()));
	}

	/**
	 * Send the message thru o OutputStream to the TCP connection
	 * 
	 * @param message
	 *            - message to send
	 * @throws IOException 
	 * 				- Throws an exception if there is an error with the connection
	 */
	private static void putMessage (String message) throws IOException{
		// Every message is sent newline-terminated; an empty message becomes a lone "\n".
		if(!message.endsWith("\n")){
			message = message + "\n";
		}
		os.write(message.getBytes(StandardCharsets.UTF_8));
		os.flush();
	}
}
