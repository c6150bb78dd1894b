/*
 * Decodes the "1-3" reply into three ints, read in order as the historic minimum, historic maximum
 * and current online count, and prints them between divider lines.
 */
package game.response;

public class GetOnlineResponse extends Response {
	
	public int historyOnlineMinNum;
	
	public int historyOnlineMaxNum;
	
	public int currentOnlineNum;

	@Override
	protected void read() {
		// The fields are overwritten on every setBytes, because the handlers keep one instance per
		// key.
		historyOnlineMinNum = byteBuffer.getInt();
		historyOnlineMaxNum = byteBuffer.getInt();
		currentOnlineNum = byteBuffer.getInt();
	}

	@Override
	public String getKey() {
		return "1-3";
	}

	@Override
	public void execute() {
		System.out.println("--------------------------------------------------------------");
		System.out.println("historyOnlineMinNum:" + historyOnlineMinNum);
		System.out.println("historyOnlineMaxNum:" + historyOnlineMaxNum);
		System.out.println("currentOnlineNum:" + currentOnlineNum);
		System.out.println("--------------------------------------------------------------");
	}

}
