/*
 * Heartbeat request with module 0 and command 0 and no payload, so write sends only the header.
 */
package world.request;

import java.io.DataOutputStream;

public class WorldHeartBeatRequest extends WorldRequest {

	public WorldHeartBeatRequest(DataOutputStream dos) {
		super(dos, 0, 0);

	}

	@Override
	public byte[] getBytes() {
		return null;
	}

}
