/*
 * Runs an interactive console client for the game server's admin port. start opens one socket into
 * shared static streams, then init launches three threads: one reads console commands and writes
 * request objects to the output stream, one reads framed replies and passes them to
 * ResponseHandler, and one sends a heartbeat whenever the interval has elapsed. stop connects the
 * same way, then sends a state change to 2 followed by a shutdown request. After a shutdown
 * request the console stops accepting commands and the heartbeat speeds up, so the client exits
 * once a heartbeat write fails.
 */
package core;

import game.request.ActorEntityRequest;
import game.request.AddGoodsRequest;
import game.request.ChangeStateRequest;
import game.request.GetEntityInfoRequest;
import game.request.GetOnlineRequest;
import game.request.GetServerStateRequest;
import game.request.HeartBeatRequest;
import game.request.ShutdownServerRequest;
import game.request.SubmitEntityInfoRequest;

import handler.ResponseHandler;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.apache.mina.core.buffer.IoBuffer;

public class SystemGameManager {
	/**
	 * 改机状态
	 */
	private static final String CHANGE_STATE = "state";
	/**
	 * 关机
	 */
	private static final String SHUTDOWN_GAME_SERVER = "shutdown_game";
	/**
	 * 在线人数
	 */
	private static final String ONLINE = "online";
	private static final String INFO = "info";
	/**
	 * 查询db队列
	 */
	private static final String QUEUE = "queue";
	/**
	 * 提交到db
	 */
	private static final String QUEUE_SUBMIT = "queue submit";
	private static final String EXIT = "exit";
	private static final String HELP = "help";
	private static final String TABLE = "table";
	private static final String GOODS = "goods";

	/**
	 * Socket and streams are static and set by start; every request method and the three threads
	 * share them, and closeStream closes all three.
	 */
	private static Socket s = null;
	private static DataInputStream dis = null;
	private static DataOutputStream dos = null;
	/**
	 * Loop flag for the heartbeat thread; exit and a failed heartbeat clear it.
	 */
	public static boolean isHeartBeat = true;
	/**
	 * Milliseconds between heartbeats; shutdownGameServer drops it from 20000 to 1000, and
	 * heartBeat prints a line only at that faster rate.
	 */
	private static int heartbeatTime = 20000;
	/**
	 * Set when the class loads, so the first heartbeat goes out about 20 seconds later; heartBeat
	 * refreshes it after each successful write.
	 */
	private static long lastHeartBeatTime = System.currentTimeMillis();
	/**
	 * Cleared after a shutdown request is written, after which handerCmd rejects every line.
	 */
	private static boolean inputable = true;
	private static String ip;
	private static int port;
	private static SystemGameManager instance = new SystemGameManager();
	private ResponseHandler responseHandler = new ResponseHandler();

	/**
	 * Starts the console, reply reader and heartbeat threads; they run concurrently and share the
	 * static fields.
	 */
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
				// Checks the clock in a loop until isHeartBeat is cleared, sending a heartbeat
				// once the elapsed time reaches heartbeatTime, 20000 ms by default.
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
		HeartBeatRequest heartBeatRequest = new HeartBeatRequest(dos);
		try {
			heartBeatRequest.write();
			lastHeartBeatTime = System.currentTimeMillis();
			if (heartbeatTime == 1000){
				System.out.println(String.format("heartbeat...[%s]ms", lastHeartBeatTime));
			}
		} catch (IOException e) {
			// A failed write, as happens once the server has closed the connection, prints the
			// success message, stops the heartbeat loop and exits the process.
			System.out.println("execute succes!");
			isHeartBeat = false;
			exit();
		}
	}

	protected void handlerResult() {
		while (true) {
			// Ends the reader thread once the socket has been closed, by closeStream or otherwise.
			if (s.isClosed()) {
				break;
			}
			try {
				int available = dis.available();
				// A frame is read only once its full 8-byte header is buffered; otherwise the loop
				// polls again.
				if (available >= 8) {
					// header: tag (int) followed by body length (int)
					byte[] b = new byte[8];
					dis.read(b);
					IoBuffer buf = IoBuffer.wrap(b);
					buf.order(Config.BYTE_ORDER);
					@SuppressWarnings("unused")
					int tag = buf.getInt();
					int packLen = buf.getInt();
					// A body must hold at least the 4 bytes of module, cmd and state and must not
					// exceed the socket's receive buffer size (requested as 2 MiB in start); any
					// other length closes the connection and ends this thread.
					if (packLen < 4 || packLen > s.getReceiveBufferSize()) {
						closeStream();
						break;
					}
					// Waits until the whole body is buffered so the single read below gets all
					// packLen bytes.
					while (dis.available() < packLen) {
					}
					byte[] bb = new byte[packLen];
					dis.read(bb);
					// body: module, cmd, state, then optional payload
					IoBuffer dataBuff = IoBuffer.wrap(bb);
					dataBuff.order(Config.BYTE_ORDER);
					byte module = dataBuff.get();
					byte cmd = dataBuff.get();
					short state = dataBuff.getShort();
					// Bytes left after the 4-byte prefix form the payload, for example packLen 10
					// leaves 6; an empty payload is passed to the handler as null.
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
	 * Connects with start, then, only if the socket opened, sends state 2 (close in the help text)
	 * before the shutdown request, over the same stream.
	 */
	public static void stop(String targetIp, int targetPort) {
		start(targetIp, targetPort);
		if (s == null) {
			return;
		}
		instance.changeState(2);
		instance.shutdownGameServer();
	}

	public static void start(String targetIp, int targetPort) {
		ip = targetIp;
		port = targetPort;

		// On a refused or failed connection s stays null, so the method prints the target and
		// returns without starting any thread.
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

		// The hook closes the streams and socket when the JVM exits, including through System.exit
		// in exit.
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
		System.out.println("You can input CMD todo something....if you want to help, please input '" + HELP + "' endWith Enter key.");

		// Requests the server state once so its reply is shown before the first command.
		getServerState();

		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			String str = null;
			try {
				str = br.readLine();
				// End of console input ends this thread; the reader and heartbeat threads keep
				// running.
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

		// Once a shutdown request has been sent, every further line is refused.
		if (!inputable) {
			System.out.println("Cannot input, server will shutdown!");
			return;
		}
		// Lower-casing makes commands case-insensitive; arguments such as table names are
		// lower-cased too.
		str = str.toLowerCase();
		if (str.startsWith(CHANGE_STATE)) {
			String[] item = str.split(" ");
			// Requires the word itself and a numeric second token, so 'state 1' calls
			// changeState(1) while 'stateX 1' or 'state a' is rejected.
			if (item.length > 1 && item[0].equals(CHANGE_STATE)) {
				try {
					Integer.valueOf(item[1]);
				} catch (NumberFormatException e) {
					notSupport(str);
					return;
				}
				int state = Integer.valueOf(item[1]);
				changeState(state);
			} else {
				notSupport(str);
			}
		} else if (str.equals(SHUTDOWN_GAME_SERVER)) {
			shutdownGameServer();
		} else if (str.equals(EXIT)) {
			exit();
		} else if (str.equals(ONLINE)) {
			getOnline();
		} else if (str.equals(HELP)) {
			printHelp();
		} else if (str.equals(INFO)) {
			getServerState();
		} else if (str.equals(QUEUE)) {
			getEntityInfo();
		} else if (str.startsWith(QUEUE_SUBMIT)) {
			String[] item = str.split(" ");
			// 'queue submit' sends 0, which the help text maps to the system config; 'queue submit
			// 1000' sends 1000.
			if (item.length >= 2 && item[0].equals(QUEUE) && item[1].equals("submit")) {
				if (item.length == 2) {
					submitEntity(0);
				} else {
					int flag;
					try {
						flag = Integer.valueOf(item[2]);
					} catch (NumberFormatException e) {
						notSupport(str);
						return;
					}
					submitEntity(flag);
				}
			} else {
				notSupport(str);
			}
		} else if (str.startsWith(TABLE)) {
			String[] item = str.split(" ");
			// Needs exactly three tokens, for example 'table actor 42' asks for table 'actor' of
			// actor 42.
			if (item.length == 3 && item[0].equals(TABLE)) {
				String tableName = item[1];
				long actorId = 0;
				try {
					actorId = Long.valueOf(item[2]);
				} catch (NumberFormatException e) {
					notSupport(str);
					return;
				}
				getActorEntity(tableName, actorId);
			} else {
				notSupport(str);
			}
		} else if (str.startsWith(GOODS)) {
			String[] item = str.split(" ");
			// Needs exactly four tokens with three numbers: 'goods 1001 5 3' sends actor 1001,
			// goods 5, count 3; any parse failure rejects the whole line.
			if (item.length == 4 && item[0].equals(GOODS)) {
				long actorId = 0;
				int goodsId = 0;
				int num = 0;
				try {
					actorId = Long.valueOf(item[1]);
					goodsId = Integer.valueOf(item[2]);
					num = Integer.valueOf(item[3]);
				} catch (NumberFormatException e) {
					notSupport(str);
					return;
				}
				addGoods(actorId, goodsId, num);
			} else {
				notSupport(str);
			}
		} else {
			System.out.println("--------------------------------------------------------------");
			System.out.println("Not support CMD:" + str);
			System.out.println("If you want to help, please input '" + HELP + "' endWith Enter key.");
			System.out.println("--------------------------------------------------------------");
		}
	}

	private void getActorEntity(String tableName, long actorId) {
		if (s.isClosed()) {
			System.out.println("socket closed！");
			return;
		}
		ActorEntityRequest actorEntityRequest = new ActorEntityRequest(dos, tableName, actorId);
		try {
			actorEntityRequest.write();
		} catch (IOException e) {
			System.out.println("socket closed！");
		}
	}

	private void addGoods(long actorId, int goodsId, int num) {
		if (s.isClosed()) {
			System.out.println("socket closed！");
			return;
		}
		AddGoodsRequest addGoodsRequest = new AddGoodsRequest(dos, actorId, goodsId, num);
		try {
			addGoodsRequest.write();
		} catch (IOException e) {
			System.out.println("socket closed！");
		}
	}

	private void submitEntity(int value) {
		if (s.isClosed()) {
			System.out.println("socket closed！");
			return;
		}
		SubmitEntityInfoRequest submitEntityInfoRequest = new SubmitEntityInfoRequest(dos, value);
		try {
			submitEntityInfoRequest.write();
		} catch (IOException e) {
			System.out.println("socket closed！");
		}
	}

	private void getEntityInfo() {
		if (s.isClosed()) {
			System.out.println("socket closed！");
			return;
		}
		GetEntityInfoRequest getEntityInfoRequest = new GetEntityInfoRequest(dos);
		try {
			getEntityInfoRequest.write();
		} catch (IOException e) {
			System.out.println("socket closed！");
		}
	}

	private void getServerState() {
		if (s.isClosed()) {
			System.out.println("socket closed！");
			return;
		}
		GetServerStateRequest getServerStateRequest = new GetServerStateRequest(dos);
		try {
			getServerStateRequest.write();
		} catch (IOException e) {
			System.out.println("socket closed！");
		}
	}

	private void printHelp() {

		System.out.println("---------------------------help-------------------------------");
		System.out.println("Please input CMD endWhit Enter key:");
		System.out.println(String.format("connect port:        %s", port));
		System.out.println(String.format("changestate:         %s  [0:open,1:maintain,2：close]", CHANGE_STATE));
		System.out.println(String.format("serverinfo:          %s", INFO));
		System.out.println(String.format("shutdown server:     %s", SHUTDOWN_GAME_SERVER));
		System.out.println(String.format("online player:       %s", ONLINE));
		System.out.println(String.format("submit db entity:    %s [null:System Config,x:1000ms]", QUEUE_SUBMIT));
		System.out.println(String.format("db entity info:      %s", QUEUE));
		System.out.println(String.format("actor table info:    %s [tableName] [actorId]", TABLE));
		System.out.println(String.format("add goods:           %s [actorId] [goodsId] [num]", GOODS));
		System.out.println(String.format("exit:                %s", EXIT));
		System.out.println("if you want to help, please input '" + HELP + "' endWith Enter key.");
		System.out.println("--------------------------------------------------------------");
	}

	private void shutdownGameServer() {
		if (s.isClosed()) {
			System.out.println("socket closed！");
			return;
		}
		ShutdownServerRequest shutdownServerRequest = new ShutdownServerRequest(dos);
		try {
			shutdownServerRequest.write();
			// Only after the request is written does the console lock and the heartbeat switch to
			// 1000 ms, so the process exits within about a second of the server dropping the
			// connection.
			inputable = false;
			heartbeatTime = 1000;
		} catch (IOException e) {
			System.out.println("socket closed！");
		}
	}

	private void changeState(int state) {
		if (s.isClosed()) {
			System.out.println("socket closed！");
			return;
		}
		ChangeStateRequest changeStateRequest = new ChangeStateRequest(dos, state, 0);
		try {
			changeStateRequest.write();
		} catch (IOException e) {
		}
	}

	/**
	 * Closes input, output, then the socket; the reader thread sees the closed socket and stops.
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

	/**
	 * System.exit runs the shutdown hook registered in start, which closes the same streams again.
	 */
	public static void exit() {
		System.out.println("client exit!");
		isHeartBeat = false;
		closeStream();
		System.exit(0);
	}

	private void notSupport(String str) {
		System.out.println("--------------------------notSupport--------------------------");
		System.out.println("Not support CMD:" + str);
		System.out.println("If you want to help, please input '" + HELP + "' endWith Enter key.");
		System.out.println("--------------------------------------------------------------");
		System.out.println("please input:");
	}

	private void getOnline() {
		GetOnlineRequest getOnlineRequest = new GetOnlineRequest(dos);
		try {
			getOnlineRequest.write();
		} catch (IOException e) {
		}
	}
}
