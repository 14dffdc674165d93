/*
 * Tests SendJSONMessage.sendMessage against a loopback server that records every line it reads.
 * Before each test a fresh listener opens on a free port, and its thread accepts and reads
 * connections one at a time into a shared list until the socket closes. Tests then poll that list
 * to check sequential sends, concurrent sends and the failure when nothing listens.
 */
package com.tibco.logstash.tcp;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SendJSONMessageTest {

	/**
	 * Synchronized because the accept thread adds lines while the test thread copies the list.
	 */
	private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	private ServerSocket server;

	@Before
	public void listen() throws IOException {
		// Port 0 picks a free port; backlog 200 lets the 100 concurrent connections queue while
		// the single loop drains them.
		server = new ServerSocket(0, 200, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					// The timeout ends a connection the sender leaves open so the next can be
					// accepted; lines read before it are kept.
					s.setSoTimeout(2000);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					for (String line; (line = in.readLine()) != null;) {
						lines.add(line);
					}
				} catch (IOException e) {
				}
			}
		}).start();
	}

	@After
	public void close() throws IOException {
		server.close();
	}

	private List<String> received(int count) throws InterruptedException {
		// Waits at most about 5 seconds, then returns a copy that may be short so the assertion
		// fails instead of hanging.
		for (int i = 0; i < 50 && lines.size() < count; i++) {
			Thread.sleep(100);
		}
		return new ArrayList<String>(lines);
	}

	@Test
	public void sendsEachMessageAsOneLine() throws Exception {
		// This message already ends in a newline, so expecting exactly two lines checks that no
		// empty line is added and that the UTF-8 text arrives intact.
		SendJSONMessage.sendMessage("localhost", server.getLocalPort(), 3000, "{\"m\":\"café 日本\"}\n");
		SendJSONMessage.sendMessage("localhost", server.getLocalPort(), 3000, "{\"n\":2}");
		assertEquals(Arrays.asList("{\"m\":\"café 日本\"}", "{\"n\":2}"), received(2));
	}

	@Test
	public void deliversEveryMessageOfCallsMadeAtOnce() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<?>> calls = new ArrayList<Future<?>>();
		List<String> sent = new ArrayList<String>();
		for (int t = 0; t < 4; t++) {
			List<String> messages = new ArrayList<String>();
			for (int i = 0; i < 25; i++) {
				messages.add("{\"t\":" + t + ",\"i\":" + i + "}");
			}
			sent.addAll(messages);
			// Four tasks of 25 messages send 100 in all; both lists are sorted because arrival
			// order across threads varies.
			calls.add(pool.submit(() -> {
				for (String message : messages) {
					SendJSONMessage.sendMessage("localhost", server.getLocalPort(), 3000, message);
				}
				return null;
			}));
		}
		pool.shutdown();
		for (Future<?> call : calls) {
			// get rethrows any exception a send raised.
			call.get();
		}
		List<String> got = received(sent.size());
		Collections.sort(got);
		Collections.sort(sent);
		assertEquals(sent, got);
	}

	@Test(expected = IOException.class)
	public void throwsWhenNothingListens() throws Exception {
		// With the listener closed, the connection is refused.
		server.close();
		SendJSONMessage.sendMessage("localhost", server.getLocalPort(), 3000, "{}");
	}
}
