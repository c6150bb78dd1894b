/*
 * Builds the module 1, command 11 request body: the table name as a short-length-prefixed string,
 * then the actor id as a long.
 */
package game.request;

import java.io.DataOutputStream;
import java.util.Arrays;

public class ActorEntityRequest extends GameRequest {
	
	private String tableName;
	
	private long actorId;

	public ActorEntityRequest(DataOutputStream dos, String tableName, long actorId) {
		super(dos, 1, 11);
		this.tableName = tableName;
		this.actorId = actorId;
	}

	@Override
	public byte[] getBytes() {
		ioBuffer.put(getStringBytes(tableName));
		ioBuffer.putLong(actorId);
		// Copies only the bytes written so far, up to the buffer position.
		return Arrays.copyOf(ioBuffer.array(), ioBuffer.position());
	}

}
