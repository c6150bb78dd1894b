/*
 * Base for decoded replies: setBytes wraps the body in the configured byte order and calls read at
 * once, so the fields are filled before execute prints them. getKey returns the "module-cmd"
 * string that the handlers look up.
 */
package game.response;

import core.Config;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;

public abstract class Response {
	
	protected IoBuffer byteBuffer;
	
	public void setBytes(byte[] bytes) {
		byteBuffer = IoBuffer.wrap(bytes);
		byteBuffer.order(Config.BYTE_ORDER);
		read();
	}
	
	/**
	 * Reads a two-byte length, then that many UTF-8 bytes; readBigString differs only in using a
	 * four-byte length.
	 */
	protected String readString() {
		short len = byteBuffer.getShort();
		byte[] bytes = new byte[len];
		byteBuffer.get(bytes);
		return new String(bytes, Charset.forName("utf-8"));
	}
	
	protected String readBigString() {
		int len = byteBuffer.getInt();
		byte[] bytes = new byte[len];
		byteBuffer.get(bytes);
		return new String(bytes, Charset.forName("utf-8"));
	}
	
	protected abstract void read();
	
	public abstract String getKey();
	
	public abstract void execute();
	
}
