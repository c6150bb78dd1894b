/*
 * Base for outgoing commands: each subclass fixes a module and command byte in its constructor and
 * supplies a body through getBytes, and write frames that body and sends it on the stream. A frame
 * is a fixed marker int, a length int, the module byte, the command byte, then the body.
 */
package game.request;

import core.Config;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public abstract class GameRequest {
	
	private DataOutputStream dos;
	
	private byte module;
	
	private byte cmd;
	
	protected IoBuffer ioBuffer;
	
	public GameRequest(DataOutputStream dos, int module, int cmd) {
		this.dos = dos;
		// Values outside the byte range wrap when cast.
		this.module = (byte) module;
		this.cmd = (byte) cmd;
		// Starts at one byte; auto-expand lets subclasses append a body of any size.
		ioBuffer = IoBuffer.allocate(1);
		ioBuffer.order(Config.BYTE_ORDER);
		ioBuffer.setAutoExpand(true);
	}
	
	public void write() throws IOException {
		IoBuffer ioBuffer = IoBuffer.allocate(6);
		ioBuffer.setAutoExpand(true);
		ioBuffer.order(Config.BYTE_ORDER);
		// packet header marker, then body length (module + cmd + payload)
		ioBuffer.putInt(-1860108940);
		byte[] b = getBytes();
		if (b != null) {
			// The length counts the module and command bytes plus the body; a 5-byte body gives 7,
			// for a 15-byte frame.
			ioBuffer.putInt(b.length + 2);
			ioBuffer.put(module);
			ioBuffer.put(cmd);
			ioBuffer.put(b);
			dos.write(ioBuffer.array(), 0, ioBuffer.position());
			dos.flush();
		} else {
			// A null body sends length 2, giving a 10-byte frame.
			ioBuffer.putInt(2);
			ioBuffer.put(module);
			ioBuffer.put(cmd);
			
			dos.write(ioBuffer.array(), 0, ioBuffer.position());
			dos.flush();
		}
	}
	
	protected byte[] getStringBytes(String str) {
		byte[] strBytes = str.getBytes();
		IoBuffer buffer = IoBuffer.allocate(strBytes.length + 2);
		buffer.order(Config.BYTE_ORDER);
		// The two-byte prefix holds the encoded byte count, not the character count.
		buffer.putShort( (short) strBytes.length);
		buffer.put(strBytes);
		return buffer.array();
	}
	
	public abstract byte[] getBytes();
}
