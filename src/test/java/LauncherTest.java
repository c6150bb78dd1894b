import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LauncherTest {

	/**
	 * The fields are in the order the test later checks them: state 1, serverId 77, platform,
	 * version, a short, admin IP, a short, PID 4242.
	 */
	private static final byte[] INFO = Peer.bytes(1, 77, "android", "2.3.1", (short) 1, "127.0.0.1", (short) 0, 4242L);

	@Test
	void gameStartConnectsToTheConfiguredAdminPortAndPrintsHelpAndServerInfo() throws Exception {
		// No address is given here, so the console must find port 9124 on its own; the test fails
		// if that port is already taken.
		try (Peer peer = new Peer(new ServerSocket(9124), "game", "start")) {
			peer.read(1, 7);
			peer.reply(1, 7, 0, INFO);
			peer.waitFor("actor table info:    table [tableName] [actorId]");
			peer.waitFor("currentServerState:1");
			peer.waitFor("serverId:77");
			peer.waitFor("platformString:android");
			peer.waitFor("version:2.3.1");
			peer.waitFor("adminIpList:127.0.0.1");
			peer.waitFor("PID:4242");
			peer.closeInput();
		}
	}

	@Test
	void nothingListeningPrintsConnectionRefusedAndEnds() throws Exception {
		int port;
		// The port is closed again before use, so nothing listens and the connection is refused,
		// unless another process takes the port in between.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		for (String[] args : new String[][] { { "world", "start" }, { "game", "stop" }, { "world", "stop" } }) {
			Process console = Peer.launcher(args[0], args[1], "127.0.0.1", String.valueOf(port)).start();
			assertTrue(console.waitFor(30, TimeUnit.SECONDS));
			String output = new String(console.getInputStream().readAllBytes());
			assertTrue(output.contains("Connection refused: connect. ip:[127.0.0.1], port:[" + port + "]"), output);
			assertEquals(0, console.exitValue(), output);
		}
	}

	@Test
	void stateSendsTheFlagAndPrintsSuccessOrTheFailingStateCode() throws Exception {
		try (Peer peer = Peer.start("game", "start")) {
			peer.read(1, 7);
			peer.type("state 0");
			ByteBuffer request = peer.read(1, 0);
			// The body is module and cmd (2 bytes), the flag byte and a 4-byte int: 2 + 1 + 4 = 7.
			// Only the flag is checked.
			assertEquals(7, request.limit());
			assertEquals(0, request.get());
			peer.reply(1, 0, 0);
			peer.waitFor("execute succes!");
			peer.type("state 1");
			assertEquals(1, peer.read(1, 0).get());
			peer.reply(1, 0, 5);
			peer.waitFor("execute fail! stateCode:5");
		}
	}

	@Test
	void infoAsksForTheServerInfoAgain() throws Exception {
		try (Peer peer = Peer.start("game", "start")) {
			peer.read(1, 7);
			peer.type("info");
			peer.read(1, 7);
			peer.reply(1, 7, 0, INFO);
			peer.waitFor("serverId:77");
		}
	}

	@Test
	void onlinePrintsTheHistoryAndCurrentOnlinePlayers() throws Exception {
		try (Peer peer = Peer.start("game", "start")) {
			peer.read(1, 7);
			peer.type("online");
			peer.read(1, 3);
			peer.reply(1, 3, 0, Peer.bytes(3, 40, 12));
			peer.waitFor("historyOnlineMinNum:3");
			peer.waitFor("historyOnlineMaxNum:40");
			peer.waitFor("currentOnlineNum:12");
		}
	}

	@Test
	void queuePrintsTheDbEntityInfo() throws Exception {
		try (Peer peer = Peer.start("game", "start")) {
			peer.read(1, 7);
			peer.type("queue");
			peer.read(1, 10);
			peer.reply(1, 10, 0, Peer.bytes(6, 5, 2));
			peer.waitFor("queue task num:6");
			peer.waitFor("not save normal entity num:5");
			peer.waitFor("not save actor num:2");
		}
	}

	@Test
	void queueSubmitSendsFlagZeroOrTheGivenInterval() throws Exception {
		try (Peer peer = Peer.start("game", "start")) {
			peer.read(1, 7);
			peer.type("queue submit");
			// Without an interval the console sends 0.
			assertEquals(0, peer.read(1, 9).getInt());
			peer.type("queue submit 1000");
			assertEquals(1000, peer.read(1, 9).getInt());
			peer.reply(1, 9, 0);
			peer.waitFor("execute succes!");
		}
	}

	@Test
	void tableSendsTableNameAndActorIdAndPrintsTheRow() throws Exception {
		try (Peer peer = Peer.start("game", "start")) {
			peer.read(1, 7);
			peer.type("table Actor 1001");
			ByteBuffer request = peer.read(1, 11);
			byte[] name = new byte[request.getShort()];
			request.get(name);
			// "Actor" was typed but "actor" is sent, so the table name is lowercased.
			assertEquals("actor", new String(name));
			assertEquals(1001L, request.getLong());
			assertEquals(0, request.remaining());
			String json = "{\"actorId\":1001,\"level\":12}";
			// json.length() equals the byte count only because the JSON is ASCII.
			peer.reply(1, 11, 0, Peer.bytes(json.length(), json.getBytes()));
			peer.waitFor(json);
		}
	}

	@Test
	void goodsSendsActorGoodsAndNumAndPrintsAddSuccess() throws Exception {
		try (Peer peer = Peer.start("game", "start")) {
			peer.read(1, 7);
			peer.type("goods 1001 5 3");
			ByteBuffer request = peer.read(4, 3);
			assertEquals(1001L, request.getLong());
			assertEquals(5, request.getInt());
			assertEquals(3, request.getInt());
			peer.reply(4, 3, 0, Peer.bytes(3));
			// The double space is what the console prints.
			peer.waitFor("add  success");
		}
	}

	@Test
	void malformedOrUnknownCommandsPrintNotSupportAndSendNothing() throws Exception {
		try (Peer peer = Peer.start("game", "start")) {
			peer.read(1, 7);
			for (String cmd : new String[] { "state x", "table t", "queue submit y", "goods 1001 x 3", "goods 1001 5", "foo" }) {
				peer.type(cmd);
				peer.waitFor("Not support CMD:" + cmd);
			}
			peer.type("online");
			peer.read(1, 3);
		}
	}

	@Test
	void helpPrintsTheCommandsAgain() throws Exception {
		try (Peer peer = Peer.start("game", "start")) {
			peer.waitFor("exit:                exit");
			peer.type("help");
			peer.waitFor("exit:                exit");
		}
	}

	@Test
	void exitEndsTheConsole() throws Exception {
		try (Peer peer = Peer.start("game", "start")) {
			peer.read(1, 7);
			peer.type("exit");
			peer.waitFor("client exit!");
			peer.ends();
		}
	}

	@Test
	void shutdownGameRefusesInputAndHeartbeatsUntilTheServerIsGone() throws Exception {
		try (Peer peer = Peer.start("game", "start")) {
			peer.read(1, 7);
			peer.type("shutdown_game");
			peer.read(1, 4);
			peer.reply(1, 4, 0);
			peer.type("info");
			peer.waitFor("Cannot input, server will shutdown!");
			peer.read(1, 5);
			peer.ends();
			peer.waitFor("execute succes!");
			peer.waitFor("client exit!");
		}
	}

	@Test
	void gameStopClosesTheServerAndShutsItDown() throws Exception {
		try (Peer peer = Peer.start("game", "stop")) {
			List<String> sent = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				ByteBuffer packet = peer.next();
				// get(0) and get(1) do not move the position, so the relative get() reads the flag
				// at offset 2.
				sent.add(packet.get(0) + "-" + packet.get(1) + (packet.get(1) == 0 ? " flag " + packet.get() : ""));
			}
			// the server info that the console asks for at start may come at any point
			assertTrue(sent.remove("1-7"), sent.toString());
			// Apart from the info request, the state change to flag 2 must come before the
			// shutdown.
			assertEquals(List.of("1-0 flag 2", "1-4"), sent);
			peer.read(1, 5);
			peer.ends();
			peer.waitFor("client exit!");
		}
	}

	@Test
	void worldStartPrintsHelpAndShutdownWorldHeartbeatsUntilTheServerIsGone() throws Exception {
		try (Peer peer = Peer.start("world", "start")) {
			peer.waitFor("shutdown server:     shutdown_world");
			peer.type("shutdown_world");
			peer.read(0, 2);
			peer.reply(0, 2, 0);
			peer.waitFor("execute succes!");
			peer.type("shutdown_world");
			peer.waitFor("Cannot input, server will shutdown!");
			peer.read(0, 0);
			peer.ends();
			peer.waitFor("client exit!");
		}
	}

	@Test
	void worldStopShutsTheWorldServerDown() throws Exception {
		try (Peer peer = Peer.start("world", "stop")) {
			peer.read(0, 2);
			peer.reply(0, 2, 0);
			// The console must stop reading stdin yet keep waiting for the server and send
			// heartbeats 0-0.
			peer.closeInput();
			peer.read(0, 0);
			peer.ends();
			peer.waitFor("client exit!");
		}
	}
}
