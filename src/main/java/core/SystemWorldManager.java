/*
 * Runs a console client for the world server with the same three-thread design as the game client:
 * start connects and shares static streams, one thread reads console lines, one parses framed
 * replies into WorldResponseHandler, and one sends heartbeats. The only command sends a shutdown
 * request, after which input is refused and heartbeats run every second until a failed write ends
 * the process. stop connects and sends that shutdown request directly.
 */
package core;

import handler.WorldResponseHandler;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.apache.mina.core.buffer.IoBuffer;

import world.request.ShutdownWorldServerRequest;
import world.request.WorldHeartBeatRequest;

public class SystemWorldManager {

	/**
	 * Matched with startsWith, so any lower-cased line beginning with this word triggers shutdown.
	 */
	private static final String SHUTDOWN_WORLD_SERVER = "shutdown_world";
	private static Socket s = null;
	private static DataInputStream dis = null;
	private static DataOutputStream dos = null;
	public static boolean isHeartBeat = true;
	/**
	 * Interval in milliseconds; 20000 until a shutdown request is written, then 1000.
	 */
	private static int heartbeatTime = 20000;
	private static long lastHeartBeatTime = System.currentTimeMillis();
	private static boolean inputable = true;
	private static String ip;
	private static int port;
	private static SystemWorldManager instance = new SystemWorldManager();
	private WorldResponseHandler responseHandler = new WorldResponseHandler();

	public void init(DataInputStream dis, DataOutputStream dos) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				handler();
			}
		});
		t.start();
		t = new Thread(new Runnable() {
			@Override
			public void run() {
				handlerResult();
			}
		});
		t.start();
		t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Checks the elapsed time in a loop and sends a heartbeat once it reaches
				// heartbeatTime.
				while (isHeartBeat) {
					long times = System.currentTimeMillis() - lastHeartBeatTime;
					if (times >= heartbeatTime) {
						heartBeat();
					}
				}
			}
		});
		t.start();
	}

	protected void heartBeat() {
		WorldHeartBeatRequest heartBeatRequest = new WorldHeartBeatRequest(dos);
		try {
			heartBeatRequest.write();
			lastHeartBeatTime = System.currentTimeMillis();
			if (heartbeatTime == 1000){
				System.out.println(String.format("heartbeat...[%s]ms", lastHeartBeatTime));
			}
		} catch (IOException e) {
			// A failed write prints the success message and exits the process, so the client ends
			// once the world server has gone.
			System.out.println("execute succes!");
			isHeartBeat = false;
			exit();
		}
	}

	protected void handlerResult() {
		while (true) {
			if (s.isClosed()) {
				break;
			}
			try {
				int available = dis.available();
				if (available >= 8) {
					// header: tag (int) followed by body length (int)
					byte[] b = new byte[8];
					dis.read(b);
					IoBuffer buf = IoBuffer.wrap(b);
					buf.order(Config.BYTE_ORDER);
					@SuppressWarnings("unused")
					int tag = buf.getInt();
					int packLen = buf.getInt();
					// The minimum of 12 bytes covers module (1), cmd (1), sequence id (8) and
					// state (2); lengths larger than the receive buffer also close the connection.
					if (packLen < 12 || packLen > s.getReceiveBufferSize()) {
						closeStream();
						break;
					}
					// Waits for the full body before the single read.
					while (dis.available() < packLen) {
					}
					byte[] bb = new byte[packLen];
					dis.read(bb);
					// body: module, cmd, sequence id, state, then optional payload
					IoBuffer dataBuff = IoBuffer.wrap(bb);
					dataBuff.order(Config.BYTE_ORDER);
					byte module = dataBuff.get();
					byte cmd = dataBuff.get();
					@SuppressWarnings("unused")
					long seqId =dataBuff.getLong();
					short state = dataBuff.getShort();
					// Payload is what follows the 12-byte prefix, for example packLen 20 leaves 8
					// bytes; none is passed as null.
					int size = dataBuff.capacity() - dataBuff.position();
					if (size > 0) {
						byte[] valueBytes = new byte[size];
						dataBuff.get(valueBytes);
						responseHandler.execute(module, cmd, state, valueBytes);
					} else {
						responseHandler.execute(module, cmd, state, null);
					}
				}

			} catch (IOException e) {
			}
		}
	}

	/**
	 * Unlike the game client, no state change precedes the shutdown request.
	 */
	public static void stop(String targetIp, int targetPort) {
		start(targetIp, targetPort);
		if (s == null) {
			return;
		}
		instance.shutdownWorldServer();
	}

	public static void start(String targetIp, int targetPort) {
		ip = targetIp;
		port = targetPort;

		// If the connection fails s stays null and start returns without threads or a shutdown
		// hook.
		try {
			s = new Socket(ip, port);
			s.setReceiveBufferSize(2 * 1024 * 1024);
		} catch (IOException e1) {
			System.out.println(String.format("Connection refused: connect. ip:[%s], port:[%s]", ip, port));
		}
		if (s == null) {
			return;
		}
		try {
			dis = new DataInputStream(s.getInputStream());
			dos = new DataOutputStream(s.getOutputStream());
			instance.init(dis, dos);
		} catch (IOException e) {
		}

		// Closes the shared streams and socket on JVM exit, including after System.exit in exit.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException e) {
					}
				}

				if (dos != null) {
					try {
						dos.close();
					} catch (IOException e) {
					}
				}

				if (s != null) {
					try {
						s.close();
					} catch (IOException e) {
					}
				}
			}
		}));
	}

	private void handler() {

		printHelp();
		System.out.println("You can input CMD todo something....if you want to help, please input 'help' endWith Enter key.");

		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			String str = null;
			try {
				str = br.readLine();
				// Console end-of-input ends only this thread.
				if (str == null) {
					break;
				}
				handerCmd(str);
			} catch (IOException e) {
				break;
			}
		}
	}

	private void handerCmd(String str) {
		if (str == null) {
			return;
		}

		// Refuses every line once a shutdown request has been written.
		if (!inputable) {
			System.out.println("Cannot input, server will shutdown!");
			return;
		}
		str = str.toLowerCase();

		if (str.startsWith(SHUTDOWN_WORLD_SERVER)) {
			shutdownWorldServer();
		} else {
			System.out.println("--------------------------------------------------------------");
			System.out.println("Not support CMD:" + str);
			System.out.println("If you want to help, please input 'help' endWith Enter key.");
			System.out.println("--------------------------------------------------------------");
		}
	}

	private void printHelp() {

		System.out.println("---------------------------help-------------------------------");
		System.out.println("Please input CMD endWhit Enter key:");
		System.out.println(String.format("connect port:        %s", port));
		System.out.println(String.format("shutdown server:     %s", SHUTDOWN_WORLD_SERVER));
		System.out.println("if you want to help, please input 'help' endWith Enter key.");
		System.out.println("--------------------------------------------------------------");
	}

	private void shutdownWorldServer() {
		if (s.isClosed()) {
			System.out.println("socket closed！");
			return;
		}
		ShutdownWorldServerRequest shutdownServerRequest = new ShutdownWorldServerRequest(dos);
		try {
			shutdownServerRequest.write();
			// Set only after a successful write, so a failed request leaves the console usable.
			inputable = false;
			heartbeatTime = 1000;
		} catch (IOException e) {
			System.out.println("socket closed！");
		}
	}

	/**
	 * Closing the socket also ends the reply reader, which checks isClosed on each pass.
	 */
	public static void closeStream() {
		try {
			dis.close();
			dos.close();
			if (!s.isClosed()) {
				s.close();
			}
		} catch (IOException e) {
		}
	}

	public static void exit() {
		System.out.println("client exit!");
		isHeartBeat = false;
		closeStream();
		System.exit(0);
	}
}
