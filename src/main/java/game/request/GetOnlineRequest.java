/*
 * Module 1, command 3 request with an empty body; only the 10-byte header is sent.
 */
package game.request;

import java.io.DataOutputStream;

public class GetOnlineRequest extends GameRequest {

	public GetOnlineRequest(DataOutputStream dos) {
		super(dos, 1, 3);
	}

	@Override
	public byte[] getBytes() {
		return null;
	}
	
}
