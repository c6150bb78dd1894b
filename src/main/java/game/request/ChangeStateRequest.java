/*
 * Encodes module 1, command 0 with a 5-byte body: a one-byte flag, narrowed from the int argument,
 * then the time as an int.
 */
package game.request;

import java.io.DataOutputStream;
import java.util.Arrays;

public class ChangeStateRequest extends GameRequest {
	
	public byte flag;
	
	public int time;

	public ChangeStateRequest(DataOutputStream dos, int flag, int time) {
		super(dos, 1, 0);
		this.flag = (byte)flag;
		this.time = time;
	}

	@Override
	public byte[] getBytes() {
		ioBuffer.put(flag);
		ioBuffer.putInt(time);
		return Arrays.copyOf(ioBuffer.array(), ioBuffer.position());
	}

}
