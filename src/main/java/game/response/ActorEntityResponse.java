/*
 * Handles key "1-11": reads an int-length-prefixed UTF-8 string and prints it as received.
 */
package game.response;

public class ActorEntityResponse extends Response {
	
	private String jsonString;

	@Override
	protected void read() {
		jsonString = readBigString();
	}

	@Override
	public String getKey() {
		return "1-11";
	}

	@Override
	public void execute() {
		System.out.println(jsonString);
	}

}
