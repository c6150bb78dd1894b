import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The test's own peer of the console: a ServerSocket that the console, started as users start it
 * (Launcher in a child JVM, working directory the project root), connects to.
 * It reads the packets the console sends, answers with values the test chose, types at the console's prompt and reads what it printed.
 */
class Peer implements AutoCloseable {

	private final ServerSocket server;
	private final Process console;
	/**
	 * StringBuffer, because the reader thread appends while the test thread searches.
	 */
	private final StringBuffer output = new StringBuffer();
	private final boolean world;
	private final Socket socket;
	private final DataInputStream in;
	/**
	 * This is the offset just past the last match. waitFor searches only after it, so a text
	 * waited for twice must be printed twice.
	 */
	private int seen;

	/** Launcher with these args, against a peer on a free port of this machine. */
	static Peer start(String... args) throws IOException {
		ServerSocket server = new ServerSocket(0);
		String[] all = java.util.Arrays.copyOf(args, args.length + 2);
		all[args.length] = "127.0.0.1";
		all[args.length + 1] = String.valueOf(server.getLocalPort());
		return new Peer(server, all);
	}

	Peer(ServerSocket server, String... args) throws IOException {
		this.server = server;
		this.world = args[0].equals("world");
		console = launcher(args).start();
		new Thread(() -> {
			try (InputStream out = console.getInputStream()) {
				for (int c; (c = out.read()) != -1;) {
					// Each byte becomes one char, so only ASCII output compares correctly.
					output.append((char) c);
				}
			} catch (IOException e) {
			}
		}).start();
		// The console gets 10 s to connect. After that, each read of a packet gets 30 s.
		server.setSoTimeout(10000);
		socket = server.accept();
		socket.setSoTimeout(30000);
		in = new DataInputStream(socket.getInputStream());
	}

	/** Launcher in a child JVM, working directory the project root, as users run it. */
	static ProcessBuilder launcher(String... args) {
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "Launcher";
		System.arraycopy(args, 0, command, 4, args.length);
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	/** The next packet the console sent: its body, positioned at the payload (module and cmd at 0 and 1). */
	ByteBuffer next() throws IOException {
		// The header is the marker and the body length. World requests are big-endian and game
		// requests little-endian.
		ByteBuffer head = ByteBuffer.wrap(in.readNBytes(8)).order(world ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		assertEquals(-1860108940, head.getInt());
		ByteBuffer body = ByteBuffer.wrap(in.readNBytes(head.getInt())).order(head.order());
		body.position(2);
		if (world) {
			// World bodies carry a long after module and cmd, and it is expected to be 0.
			assertEquals(0L, body.getLong());
		}
		return body;
	}

	/** The next packet, checked to be module-cmd. */
	ByteBuffer read(int module, int cmd) throws IOException {
		ByteBuffer body = next();
		assertEquals(module + "-" + cmd, body.get(0) + "-" + body.get(1));
		return body;
	}

	void reply(int module, int cmd, int state, byte... payload) throws IOException {
		// The reply body is module, cmd and a short state (4 bytes). World replies add an 8-byte
		// long (12). Replies are always little-endian.
		int head = world ? 12 : 4;
		ByteBuffer b = ByteBuffer.allocate(8 + head + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(1).putInt(head + payload.length).put((byte) module).put((byte) cmd);
		if (world) {
			b.putLong(0);
		}
		b.putShort((short) state).put(payload);
		socket.getOutputStream().write(b.array());
	}

	/** A payload as the Response classes read it: int, short, long, String (short length) and raw bytes. */
	static byte[] bytes(Object... values) {
		// Payloads over 1024 bytes throw BufferOverflowException.
		ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		for (Object v : values) {
			if (v instanceof Integer) {
				b.putInt((Integer) v);
			} else if (v instanceof Short) {
				b.putShort((Short) v);
			} else if (v instanceof Long) {
				b.putLong((Long) v);
			} else if (v instanceof String) {
				byte[] s = ((String) v).getBytes(StandardCharsets.UTF_8);
				b.putShort((short) s.length).put(s);
			} else {
				// Any other value must be a byte[], or a ClassCastException is thrown.
				b.put((byte[]) v);
			}
		}
		return java.util.Arrays.copyOf(b.array(), b.position());
	}

	void type(String line) throws IOException {
		OutputStream stdin = console.getOutputStream();
		stdin.write((line + "\n").getBytes());
		stdin.flush();
	}

	/** Closes the console's standard input, as a script or a background run does: the thread that reads it ends. */
	void closeInput() throws Exception {
		console.getOutputStream().close();
		String threads = "";
		// jstack is polled up to 10 times at 100 ms. handlerResult must always be on a stack, and
		// handler must be gone within about 1 s.
		for (int i = 0; i < 10; i++) {
			Process jstack = new ProcessBuilder(System.getProperty("java.home") + "/bin/jstack", String.valueOf(console.pid())).start();
			threads = new String(jstack.getInputStream().readAllBytes());
			assertTrue(threads.contains(".handlerResult("), threads);
			if (!threads.contains(".handler(")) {
				return;
			}
			Thread.sleep(100);
		}
		fail("the console still reads its closed input:\n" + threads);
	}

	/** Waits until the console prints text after what was waited for before. */
	void waitFor(String text) throws InterruptedException {
		// 1000 tries of 10 ms give about 10 s.
		for (int i = 0; i < 1000; i++) {
			int at = output.indexOf(text, seen);
			if (at >= 0) {
				seen = at + text.length();
				return;
			}
			Thread.sleep(10);
		}
		fail("console did not print: " + text + "\n" + output);
	}

	/** The console ends by itself, with the peer's connection closed first. */
	void ends() throws Exception {
		// The socket is closed first, so the console sees the server gone and can end.
		socket.close();
		assertTrue(console.waitFor(60, TimeUnit.SECONDS), "console still running:\n" + output);
	}

	@Override
	public void close() throws IOException {
		// The console is killed whether or not it has ended.
		console.destroyForcibly();
		socket.close();
		server.close();
	}
}
