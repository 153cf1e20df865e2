/*
 * Serves a block of random text to each client on a TCP port at a set rate. init builds the block
 * from baseStr characters, sized to one second of output, and opens the server socket. send then
 * accepts clients forever and starts a SendThread per client, passing the shared block, its length
 * and the bytes-per-millisecond rate. With add nonzero, init reruns with velocity raised by add as
 * clients are counted down.
 */
package com.VelreZo;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class DataRandom {

	private final static String helpStr = "parameter: <velocity> <b|k|m> <port> [add] [count]";
	private final static String baseStr = "\nqwert \nyuiopa sdfghjkl zxcvbnm \n";
	/**
	 * Upper bound on the block size: type 2 (m) with velocity 30 asks for 31457280 chars and gets
	 * 20971520.
	 */
	private final static int MAX = 1024 * 1024 * 20; //最多20M
	private int velocity;
	private int type;
	private int port;
	private int capcity;
	private char[] datas;
	private ServerSocket server = null;
	private double perSize;
	private long error = 0;
	private int add = 0;
	private int count = 0;

	public DataRandom(int v, int t, int port, int add, int count) throws Exception{
		init(v, t, port);
		this.add = add;
		this.count = count;
	}

	public void init(int v, int t, int port) throws Exception {
		if (t < 0) {
			throw new Exception(helpStr);
		}

		if (v <= 0) 
			throw new Exception("velocity  must larger than 0");
		else  
			velocity = v;
		type = t;

		this.port = port;

		long size = (long) Math.pow(1024, type) * velocity;
		capcity = size > MAX ? MAX : (int) size;
		char[] baseCharArray = baseStr.toCharArray();
		System.out.println("Constructing " + capcity + " byte data ...");
		datas = new char[capcity];
		for (int i = 0; i < capcity - 1; ++ i) {
			// Puts a newline at index capcity/2 - 1, e.g. index 4 when capcity is 10; the last
			// slot gets another one after the loop.
			if (capcity / 2 == (i + 1)) {
				datas[i] = '\n';
			} else {
				int index = (int) (Math.random() * baseCharArray.length);
				datas[i] = baseCharArray[index];
			}
		}
		datas[capcity - 1] = '\n';

		System.out.println("Success!");
		if (datas.length < 100) {
			System.out.println(datas);
		}
		// Bytes per millisecond that send the whole block in one second, e.g. 10240 chars gives
		// 10.24.
		perSize = (capcity / 1000.0);
		// Only the first call opens the socket, so reruns from send keep the bound port.
		if (server == null) {
			server = new ServerSocket(port);
		}
		if (datas != null) {
			System.out.println("port : " + port);
			System.out.println("velocity : " + (datas.length) + "Byte/s");
			System.out.println("perSize " + perSize + " Byte/ms");
		}
	}

	public static void main(String[] args) {
		int add = 0;
		int count = 0;
		if (args.length < 3) {
			System.out.println(helpStr);
			System.exit(0);
		}
		if (args.length > 4) {
			add = Integer.parseInt(args[3]);
			count = Integer.parseInt(args[4]);
		}
		try {
			// b, k and m become type 0, 1 and 2; any other letter gives -1, which init rejects
			// with the help text.
			DataRandom br = new DataRandom(Integer.parseInt(args[0]), "bkm".indexOf(args[1].toCharArray()[0]), Integer.parseInt(args[2]), add, count);
			br.send();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void send() {
		Socket socket = null;
		try {
			int index = count;
			while(true) {
				// index starts at count and drops once per accepted client, so with add set the
				// block is rebuilt after each count clients.
				if (add != 0 && index == 0) {
					index = count;
					System.out.println("next Change ...");
					init(velocity + add, type, port);
				}
				socket = server.accept();
				SendThread st = new SendThread(socket, perSize, datas, capcity);
				st.start();
				index--;

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (server != null) {
				try {
					server.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static Boolean isServerClose(Socket socket) {  
        try {  
            socket.sendUrgentData(0);//发送1个字节的紧急数据，默认情况下，服务器端没有开启紧急数据处理，不影响正常通信  
            return false;  
        } catch (Exception se) {  
            return true;  
        }  
    }

	/**
	 * Replays SendThread's per-millisecond slicing once over the block, printing each slice's
	 * position and length, then the joined text.
	 */
	private void test(){
		double sendSize = 0;
		int capcityIndex = 0;
		String over = "";
		for (int remain = 0; remain < 1000; ++ remain) {
			double tempSize = sendSize;
			sendSize = (int) ((perSize + 0.0005) * 1000.0) + (long) ((sendSize + 0.0005) * 1000.0);
			sendSize /= 1000.0;
			int interval = (int) (sendSize) - (int) (tempSize);
			if (interval > 0) {
				over += (new String(datas, capcityIndex,  interval));
				System.out.println(":" + remain + " " + sendSize + " " + capcityIndex + " " + interval + "\n");
				capcityIndex += interval;
			}
		}
		System.out.println(over);
	}
}
