/*
 * Parses the "1-10" reply as three ints, the queued task count, unsaved entity count and unsaved
 * actor count, and prints them in a framed block.
 */
package game.response;

public class EntityInfoResponse extends Response {
	
	private int taskNum;
	
	private int notSaveEntityNum;
	
	private int notSaveActorSize;

	@Override
	protected void read() {
		// The read order must match the sender's write order: task count, then entities, then
		// actors.
		taskNum = byteBuffer.getInt();
		notSaveEntityNum = byteBuffer.getInt();
		notSaveActorSize = byteBuffer.getInt();
	}

	@Override
	public String getKey() {
		return "1-10";
	}

	@Override
	public void execute() {
		System.out.println("------------------------DB ENTITY INFO------------------------");
		System.out.println("queue task num:" + taskNum);
		System.out.println("not save normal entity num:" + notSaveEntityNum);
		System.out.println("not save actor num:" + notSaveActorSize);
		System.out.println("--------------------------------------------------------------");
	}

}
