/*
 * Shutdown request with module 0 and command 2 and no payload, so write sends only the 10-byte
 * header body.
 */
package world.request;

import java.io.DataOutputStream;

public class ShutdownWorldServerRequest extends WorldRequest {

	public ShutdownWorldServerRequest(DataOutputStream dos) {
		super(dos, 0, 2);
	}

	@Override
	public byte[] getBytes() {
		return null;
	}

}
