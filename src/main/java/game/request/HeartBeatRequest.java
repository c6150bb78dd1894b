/*
 * Module 1, command 5 request, sent as a bare header with no body.
 */
package game.request;

import java.io.DataOutputStream;

public class HeartBeatRequest extends GameRequest {

	public HeartBeatRequest(DataOutputStream dos) {
		super(dos, 1, 5);
	}

	@Override
	public byte[] getBytes() {
		return null;
	}

}
