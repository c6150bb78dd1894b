/*
 * Handles key "4-3"; the body is not parsed, and execute only prints a success line.
 */
package game.response;

public class AddGoodsResponse extends Response {

	@Override
	protected void read() {
		
	}

	@Override
	public String getKey() {
		return "4-3";
	}

	@Override
	public void execute() {
		System.out.println("add  success！");
	}

}
