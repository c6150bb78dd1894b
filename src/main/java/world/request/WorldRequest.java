/*
 * Frames a request onto the given DataOutputStream: write sends a fixed int marker, an int length,
 * module and command bytes, a zero long, then the subclass payload, and flushes. getStringBytes
 * gives subclasses a short-length-prefixed string encoding.
 */
package world.request;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 世界服务器请求基类
 * WorldRequest class
 */
public abstract class WorldRequest {

	/** 数据输出流*/
	private DataOutputStream dos;
	/** 模块标识 */
	private byte module;
	/** 命令标识*/
	private byte cmd;

	public WorldRequest(DataOutputStream dos, int module, int cmd) {
		this.dos = dos;
		// The casts keep only the low 8 bits, so module or command values above 255 wrap around.
		this.module = (byte) module;
		this.cmd = (byte) cmd;
	}


	/**
	 * 发送数据
	 * @throws IOException
	 */
	public void write() throws IOException {
		this.dos.writeInt(-1860108940);

		// 长度 = 模块(1) + 命令(1) + long(8) + 数据
		byte[] b = getBytes();
		if (b != null) {
		// The length counts every byte after itself: 10 for module, command and the long, plus the
		// payload, so a 5-byte payload gives 15.
		this.dos.writeInt(b.length + 10);
		this.dos.writeByte(this.module);
		this.dos.writeByte(this.cmd);
		this.dos.writeLong(0L);
		this.dos.write(b);
		this.dos.flush();
		} else {
			this.dos.writeInt(10);
			this.dos.writeByte(this.module);
			this.dos.writeByte(this.cmd);
			this.dos.writeLong(0L);
			this.dos.flush();
		}
	}


	protected byte[] getStringBytes(String str) {
		// The string is encoded with the platform default charset, so the short prefix counts
		// encoded bytes, not characters.
		byte[] strBytes = str.getBytes();
		ByteBuffer buffer = ByteBuffer.allocate(strBytes.length + 2);
		buffer.putShort((short) strBytes.length);
		buffer.put(strBytes);
		return buffer.array();
	}

	/**
	 * 获取数据字节
	 */
	public abstract byte[] getBytes();

}
