/*
 * Module 1, command 10 request with no body, so write sends only the header.
 */
package game.request;

import java.io.DataOutputStream;

public class GetEntityInfoRequest extends GameRequest {

	public GetEntityInfoRequest(DataOutputStream dos) {
		super(dos, 1, 10);
	}

	@Override
	public byte[] getBytes() {
		return null;
	}

}
