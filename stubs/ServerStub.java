/**
 * Stand-in for the game server's admin port and for the world server: not the real servers.
 * It speaks the console's wire format and answers from a small in-memory state of its own.
 * Start it from the project root with JDK classes only:
 *   java stubs/ServerStub.java game 9124
 *   java stubs/ServerStub.java world 9125
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

public class ServerStub {

	static final int MARKER = -1860108940;
	static final short OK = 0, BAD_VALUE = 1, NOT_FOUND = 2, UNKNOWN_CMD = 3;

	/** 0 open, 1 maintain, 2 close */
	static int serverState = 0;
	static int historyOnlineMin = Integer.MAX_VALUE, historyOnlineMax = 0;
	/** table name -> actorId -> row */
	static final Map<String, Map<Long, Map<String, Object>>> tables = new TreeMap<>();
	/** changes since the last submit, and the rows ("table:actorId") they touched */
	static int queueTasks = 0;
	static final Set<String> notSaved = new LinkedHashSet<>();

	public static void main(String[] args) throws IOException {
		boolean world = args[0].equals("world");
		seedActor(1001, "alice", 12, true);
		seedActor(1002, "bob", 7, false);
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]))) {
			System.out.println("ServerStub (stand-in " + args[0] + " server) listening on port " + args[1]);
			while (true) {
				Socket s = server.accept();
				new Thread(() -> serve(s, world)).start();
			}
		}
	}

	static void seedActor(long actorId, String name, int level, boolean online) {
		Map<String, Object> actor = new LinkedHashMap<>();
		actor.put("actorId", actorId);
		actor.put("name", name);
		actor.put("level", level);
		actor.put("online", online);
		change("actor", actorId, actor);
		Map<String, Object> goods = new LinkedHashMap<>();
		goods.put("actorId", actorId);
		goods.put("goods", new TreeMap<Integer, Integer>());
		change("goods", actorId, goods);
	}

	static void change(String table, long actorId, Map<String, Object> row) {
		tables.computeIfAbsent(table, t -> new TreeMap<>()).put(actorId, row);
		queueTasks++;
		notSaved.add(table + ":" + actorId);
	}

	static void serve(Socket s, boolean world) {
		System.out.println("console connected: " + s.getRemoteSocketAddress());
		try (s; DataInputStream in = new DataInputStream(s.getInputStream())) {
			while (true) {
				// game requests are little-endian (IoBuffer), world requests big-endian (DataOutputStream)
				ByteBuffer head = ByteBuffer.wrap(in.readNBytes(8)).order(world ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
				if (head.remaining() < 8) {
					break;
				}
				int marker = head.getInt();
				int len = head.getInt();
				if (marker != MARKER || len < (world ? 10 : 2)) {
					System.out.println("bad packet header: marker " + marker + ", length " + len);
					break;
				}
				ByteBuffer body = ByteBuffer.wrap(in.readNBytes(len)).order(head.order());
				byte module = body.get();
				byte cmd = body.get();
				long seqId = world ? body.getLong() : 0;
				ByteBuffer out = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
				short state = world ? world(module, cmd) : game(module, cmd, body, out, s);
				System.out.println("request " + module + "-" + cmd + " -> state " + state);
				byte[] payload = Arrays.copyOf(out.array(), out.position());
				int bodyLen = (world ? 12 : 4) + payload.length;
				ByteBuffer reply = ByteBuffer.allocate(8 + bodyLen).order(ByteOrder.LITTLE_ENDIAN);
				reply.putInt(MARKER).putInt(bodyLen).put(module).put(cmd);
				if (world) {
					reply.putLong(seqId);
				}
				reply.putShort(state).put(payload);
				s.getOutputStream().write(reply.array());
				if (state == OK && (world ? cmd == 2 : module == 1 && cmd == 4)) {
					System.out.println("shutdown requested: exit");
					s.close();
					System.exit(0);
				}
			}
		} catch (IOException e) {
			System.out.println("connection error: " + e.getMessage());
		}
		System.out.println("console disconnected");
	}

	static short world(byte module, byte cmd) {
		// 0-0 heartbeat, 0-2 shutdown
		return module == 0 && (cmd == 0 || cmd == 2) ? OK : UNKNOWN_CMD;
	}

	static synchronized short game(byte module, byte cmd, ByteBuffer in, ByteBuffer out, Socket s) {
		switch (module + "-" + cmd) {
		case "1-0": // change state: byte flag, int time
			byte flag = in.get();
			if (flag < 0 || flag > 2) {
				return BAD_VALUE;
			}
			serverState = flag;
			return OK;
		case "1-3": // online: history min, history max, current
			int current = 0;
			for (Map<String, Object> actor : tables.get("actor").values()) {
				current += Boolean.TRUE.equals(actor.get("online")) ? 1 : 0;
			}
			historyOnlineMin = Math.min(historyOnlineMin, current);
			historyOnlineMax = Math.max(historyOnlineMax, current);
			out.putInt(historyOnlineMin).putInt(historyOnlineMax).putInt(current);
			return OK;
		case "1-4": // shutdown
		case "1-5": // heartbeat
			return OK;
		case "1-7": // server info
			out.putInt(serverState).putInt(1);
			putString(out, "stub");
			putString(out, "1.0");
			out.putShort((short) 1);
			putString(out, s.getInetAddress().getHostAddress());
			out.putShort((short) 0);
			out.putLong(ProcessHandle.current().pid());
			return OK;
		case "1-9": // submit the db queue: int flag (0 system config, x ms)
			System.out.println("saved " + notSaved.size() + " entities, flag " + in.getInt());
			queueTasks = 0;
			notSaved.clear();
			return OK;
		case "1-10": // db queue info: tasks, entities not saved, actors not saved
			Set<String> actors = new LinkedHashSet<>();
			for (String key : notSaved) {
				actors.add(key.substring(key.indexOf(':') + 1));
			}
			out.putInt(queueTasks).putInt(notSaved.size()).putInt(actors.size());
			return OK;
		case "1-11": // table row: short-length table name, long actorId
			byte[] name = new byte[in.getShort()];
			in.get(name);
			Map<Long, Map<String, Object>> table = tables.get(new String(name, StandardCharsets.UTF_8));
			Map<String, Object> row = table == null ? null : table.get(in.getLong());
			if (row == null) {
				return NOT_FOUND;
			}
			byte[] json = json(row).getBytes(StandardCharsets.UTF_8);
			out.putInt(json.length).put(json);
			return OK;
		case "4-3": // add goods: long actorId, int goodsId, int num; answers the actor's new count
			long actorId = in.getLong();
			Map<String, Object> goods = tables.get("goods").get(actorId);
			if (goods == null) {
				return NOT_FOUND;
			}
			@SuppressWarnings("unchecked")
			Map<Integer, Integer> counts = (Map<Integer, Integer>) goods.get("goods");
			int count = counts.merge(in.getInt(), in.getInt(), Integer::sum);
			change("goods", actorId, goods);
			out.putInt(count);
			return OK;
		default:
			return UNKNOWN_CMD;
		}
	}

	static void putString(ByteBuffer out, String str) {
		byte[] b = str.getBytes(StandardCharsets.UTF_8);
		out.putShort((short) b.length).put(b);
	}

	static String json(Object value) {
		if (value instanceof Map) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			((Map<?, ?>) value).forEach((k, v) -> j.add("\"" + k + "\":" + json(v)));
			return j.toString();
		}
		return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
	}
}
