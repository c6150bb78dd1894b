/*
 * Parses the command line as a target ('game' or 'world'), an action ('start' or 'stop') and an
 * optional ip and port, then hands them to the matching manager. The default port comes from that
 * target's properties file and the default ip is the loopback address. A third argument replaces
 * the ip, and a fourth also replaces the port.
 */
import core.SystemGameManager;
import core.SystemWorldManager;

import java.util.Properties;

import utils.PropertiesUtils;

public class Launcher {

	public static void main(String[] args) {
		int port = 9124;
		String ip = "127.0.0.1";
		Properties p = null;
		// With no arguments at all, control falls through to the exception at the end.
		if (args.length > 0) {
			if (args[0].equals("game")) {
				p = PropertiesUtils.read("game-config/game.properties");
				port = PropertiesUtils.getInt(p, "admin_port");
				if (args[1].equals("start")) {
					if (args.length == 3) {
						ip = args[2];
					} else if (args.length == 4) {
						ip = args[2];
						port = Integer.valueOf(args[3]);
					}
					SystemGameManager.start(ip, port);
				} else if (args[1].equals("stop")) {
					if (args.length == 3) {
						ip = args[2];
					} else if (args.length == 4) {
						ip = args[2];
						port = Integer.valueOf(args[3]);
					}
					SystemGameManager.stop(ip, port);
				}

			}
			if (args[0].equals("world")) {
				p = PropertiesUtils.read("world-config/world.properties");
				port = PropertiesUtils.getInt(p, "world_port");
				if (args[1].equals("start")) {
					if (args.length == 3) {
						ip = args[2];
					} else if (args.length == 4) {
						ip = args[2];
						port = Integer.valueOf(args[3]);
					}
					SystemWorldManager.start(ip, port);
				} else if (args[1].equals("stop")) {
					if (args.length == 3) {
						ip = args[2];
					} else if (args.length == 4) {
						ip = args[2];
						port = Integer.valueOf(args[3]);
					}
					SystemWorldManager.stop(ip, port);
				} else {
					throw new RuntimeException("args error");
				}
			}
			// Returning here skips that exception once any argument was given.
			return;
		}
		throw new RuntimeException("serverid value config is error in game.properties");
	}
}
