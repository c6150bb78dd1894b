/*
 * Module 1, command 4 request with no body, sent as a header only.
 */
package game.request;

import java.io.DataOutputStream;

public class ShutdownServerRequest extends GameRequest {

	public ShutdownServerRequest(DataOutputStream dos) {
		super(dos, 1, 4);
	}

	@Override
	public byte[] getBytes() {
		return null;
	}

}
