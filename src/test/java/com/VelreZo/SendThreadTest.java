package com.VelreZo;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class SendThreadTest {

	@Test
	void oneSecondSendsExactlyTheWholeArrayInOrder() throws Exception {
		// 1001 lost its last char to the per-slot truncation, 3 MiB overflowed the int running total
		for (int capcity : new int[] { 1001, 3 * 1024 * 1024 }) {
			char[] datas = new char[capcity];
			for (int i = 0; i < capcity; ++i) {
				datas[i] = (char) ('a' + i % 26);
			}
			datas[capcity - 1] = '\n';
			try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
					Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
				client.setSoTimeout(5000);
				SendThread st = new SendThread(server.accept(), capcity / 1000.0, datas, capcity);
				st.setDaemon(true);
				st.start();
				// the next second starts again at the first char
				assertArrayEquals((new String(datas) + 'a').toCharArray(), DataRandomTest.read(client, capcity + 1).toCharArray(),
						"capcity " + capcity);
			}
		}
	}
}
