/*
 * Module 1, command 9 request whose body is the flag written as a four-byte int.
 */
package game.request;

import java.io.DataOutputStream;

public class SubmitEntityInfoRequest extends GameRequest {
	
	private int flag;

	public SubmitEntityInfoRequest(DataOutputStream dos, int flag) {
		super(dos, 1, 9);
		this.flag = flag;
	}

	@Override
	public byte[] getBytes() {
		ioBuffer.putInt(flag);
		return ioBuffer.array();
	}

}
