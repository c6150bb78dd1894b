import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class LauncherTest {

	@Test
	void gameStartConnectsToTheConfiguredAdminPortAndPrintsHelpAndServerInfo() throws Exception {
		try (Peer peer = new Peer(new ServerSocket(9124), "game", "start")) {
			peer.read(1, 7);
			peer.reply(1, 7, 0, Peer.bytes(1, 77, "android", "2.3.1", (short) 1, "127.0.0.1", (short) 0, 4242L));
			peer.waitFor("actor table info:    table [tableName] [actorId]");
			peer.waitFor("currentServerState:1");
			peer.waitFor("serverId:77");
			peer.waitFor("platformString:android");
			peer.waitFor("version:2.3.1");
			peer.waitFor("adminIpList:127.0.0.1");
			peer.waitFor("PID:4242");
		}
	}
}
