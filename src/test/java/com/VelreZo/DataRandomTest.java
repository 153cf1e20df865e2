/*
 * Each test launches the server in its own JVM and merges the server's stdout and stderr into one
 * shared buffer. It waits for an expected line in that buffer before opening loopback sockets.
 * start records every process so that stop can kill it after the test, and startServer waits for
 * the "port :" line so that clients never connect before the server is listening. read blocks
 * until exactly n bytes arrive and fails if the stream ends or the 5-second socket timeout
 * expires.
 */
package com.VelreZo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Runs DataRandom.main in a child java process, as the jar starts it, and talks to it over loopback.
class DataRandomTest {

	private static final String USAGE = "parameter: <velocity> <b|k|m> <port> [add] [count]";
	private static final String BASE = "\nqwert \nyuiopa sdfghjkl zxcvbnm \n";

	private final List<Process> processes = new ArrayList<>();
	/**
	 * StringBuffer is synchronized, so the reader thread can append while the test thread calls
	 * indexOf.
	 */
	private final StringBuffer out = new StringBuffer();

	@AfterEach
	void stop() {
		// The server loop does not return on its own, so without this each test would leave a
		// process behind that still holds its port.
		processes.forEach(Process::destroyForcibly);
	}

	private Process start(String... args) throws Exception {
		// The code source of DataRandom is the compiled test classpath entry, so the child runs
		// the same classes with the same java.home as the test JVM.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				new File(DataRandom.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				"com.VelreZo.DataRandom"));
		cmd.addAll(List.of(args));
		// Merging stderr into stdout lets the stack traces printed for rejected arguments be
		// matched in out.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		processes.add(p);
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String line; (line = r.readLine()) != null;) {
					out.append(line).append('\n');
				}
			} catch (Exception e) {
			}
		});
		// As a daemon, a reader blocked on a process that is still alive does not keep the test
		// JVM from exiting.
		reader.setDaemon(true);
		reader.start();
		return p;
	}

	private void awaitOutput(String text) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (out.indexOf(text) < 0) {
			// On timeout, the failure message includes everything the child has printed so far.
			assertTrue(System.currentTimeMillis() < deadline, "no \"" + text + "\" in:\n" + out);
			Thread.sleep(20);
		}
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS choose an unused port, which is released when the socket closes so
		// the child can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static Socket connect(int port) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		return s;
	}

	static String read(Socket s, int n) throws Exception {
		InputStream in = s.getInputStream();
		byte[] buf = new byte[n];
		for (int got = 0; got < n;) {
			int r = in.read(buf, got, n - got);
			assertTrue(r > 0, "stream ended after " + got + " chars");
			got += r;
		}
		// One byte is one char in US-ASCII, so n bytes give exactly n characters.
		return new String(buf, "US-ASCII");
	}

	private void startServer(String... args) throws Exception {
		start(args);
		awaitOutput("port : " + args[2]);
	}

	@Test
	void fewerThanThreeArgumentsPrintUsage() throws Exception {
		Process p = start("5", "k");
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		awaitOutput(USAGE);
	}

	@Test
	void badUnitOrVelocityIsRejectedBeforeListening() throws Exception {
		int port = freePort();
		for (String[] args : new String[][] { { "5", "x", "" + port }, { "0", "k", "" + port } }) {
			Process p = start(args);
			// send() would never return, so an exit shows the server was never started.
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		}
		awaitOutput("java.lang.Exception: " + USAGE);
		awaitOutput("java.lang.Exception: velocity  must larger than 0");
		assertFalse(out.toString().contains("port :"), out.toString());
	}

	@Test
	void clientGetsBaseTextAtTheConfiguredRate() throws Exception {
		int port = freePort();
		startServer("2", "k", "" + port);
		try (Socket s = connect(port)) {
			long begin = System.nanoTime();
			String text = read(s, 2048);
			long millis = (System.nanoTime() - begin) / 1000000;
			// the 2048 chars of one second come in 1000 slots of at least 1 ms, not all at once
			assertTrue(millis >= 950 && millis < 4000, millis + " ms");
			for (char c : text.toCharArray()) {
				assertTrue(BASE.indexOf(c) >= 0, "unexpected char " + (int) c);
			}
			// This checks that index 1023 and index 2047, the last char of each 1024-char block,
			// are newlines.
			assertEquals('\n', text.charAt(1023));
			assertEquals('\n', text.charAt(2047));
		}
	}

	@Test
	void eachClientHasItsOwnStreamAndADisconnectEndsOnlyItsThread() throws Exception {
		int port = freePort();
		startServer("1", "k", "" + port);
		try (Socket a = connect(port); Socket b = connect(port)) {
			String first = read(a, 200);
			// Equal first 200 chars show that each connection starts from the beginning of the
			// same data.
			assertEquals(first, read(b, 200));
			a.close();
			awaitOutput("Thread 1 end");
			read(b, 200);
			try (Socket c = connect(port)) {
				assertEquals(first, read(c, 200));
			}
			// Client b's thread is numbered 2, so its end line must not appear while b is still
			// open.
			assertFalse(out.toString().contains("Thread 2 end"), out.toString());
		}
	}

	@Test
	void afterCountConnectionsTheRateGrowsByAdd() throws Exception {
		int port = freePort();
		// With add 1 and count 1, one connection raises the rate from 1024 to 1024 + 1024 = 2048
		// chars per second.
		startServer("1", "k", "" + port, "1", "1");
		try (Socket a = connect(port)) {
			read(a, 100);
			awaitOutput("next Change ...");
			awaitOutput("velocity : 2048Byte/s");
			try (Socket b = connect(port)) {
				long begin = System.nanoTime();
				read(b, 2048);
				long millis = (System.nanoTime() - begin) / 1000000;
				// at the old 1024 chars a second this would take two seconds
				assertTrue(millis < 1900, millis + " ms");
				awaitOutput("capcity : 2048 port");
			}
		}
	}
}
