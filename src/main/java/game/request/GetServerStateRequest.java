/*
 * Module 1, command 7 request; getBytes returns null, so no body follows the header.
 */
package game.request;

import java.io.DataOutputStream;

public class GetServerStateRequest extends GameRequest {

	public GetServerStateRequest(DataOutputStream dos) {
		super(dos, 1, 7);
	}

	@Override
	public byte[] getBytes() {
		return null;
	}

}
