/*
 * Streams a shared character block to one client socket at about capcity characters per second,
 * until an urgent-data probe fails or a write throws. Each second is split into 1000 slots of
 * roughly 1 ms. Each slot writes the characters its share of the running total adds, then sleeps
 * out the rest of its millisecond. Overruns are summed to report the real rate.
 */
package com.VelreZo;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SendThread extends Thread {

	private Socket socket = null;
	private double perSize;
	private char[] datas;
	private int capcity;

	private static long id = 0;
	private long myid = 0;
	private SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public SendThread(Socket s, double perSize, char[] datas, int capcity) {
		this.socket = s;
		this.perSize = perSize;
		this.datas = datas;
		this.capcity = capcity;
		// Numbers threads 1, 2, 3 in creation order; getId returns this value instead of the
		// Thread id.
		++id;
		myid = id;
	}
	
	@Override
	public long getId() {
		return myid;
	}

	@Override
	public void run() {
		System.out.println(sim.format(new Date(System.currentTimeMillis())) + " Thread " + getId() + " start! Connect to " + socket.getInetAddress() + "capcity : " + capcity +  " port : " +socket.getPort());
		double tempSize = 0;
		double sendSize;
		int capcityIndex;
		int remain;
		int interval;
		int error = 0;
		long start;
		long end;
		long sleeptime = 1;
		PrintWriter output = null;
		try {
			while(!isServerClose(socket)) {
				error = 0;
				sendSize = 0;
				capcityIndex = 0;
				// one second of data, spread over 1000 slots of about 1 ms each
				for (remain = 0; remain < 1000; ++ remain) {
					sleeptime = 1;
					tempSize = sendSize;
					// Running total rounded to thousandths: with perSize 2.5 the slots reach 2.5,
					// 5.0 and 7.5, so the intervals alternate 2 and 3 and the 1000 slots send 2500
					// chars.
					sendSize = (int) ((perSize + 0.0005) * 1000.0) + (long) ((sendSize + 0.0005) * 1000.0);
					sendSize /= 1000.0;
					interval = (int) (sendSize) - (int) (tempSize);
					if (interval > 0) {
						start = System.currentTimeMillis();
						output = new PrintWriter(socket.getOutputStream());
						output.print(new String(datas, capcityIndex, interval));
						output.flush();
						capcityIndex += interval;
						end = System.currentTimeMillis();
						// A write that takes longer than 1 ms makes this negative; the overrun is
						// added to error and not slept.
						sleeptime = 1 - (end - start);
					}
					if (sleeptime < 0) {
						error += sleeptime;
					} else if (sleeptime > 0) {
						Thread.sleep(sleeptime);
					}
				}
				if (error < 0) {
					// Overrun milliseconds lengthen the second, e.g. error -250 with capcity 2500
					// reports 2000 Byte/s.
					System.out.println(sim.format(new Date(System.currentTimeMillis())) + " Thread " + getId() +  " Real velocity:" + (capcity * 1000.0/(1000 - error)) + " Byte/s");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				output.close();
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			System.out.println("Thread " + getId() + " end");
		}
	}

	public Boolean isServerClose(Socket socket) {  
        try {  
            socket.sendUrgentData(0);//发送1个字节的紧急数据，默认情况下，服务器端没有开启紧急数据处理，不影响正常通信  
            return false;  
        } catch (Exception se) {  
            return true;  
        }  
    }
}
