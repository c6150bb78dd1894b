/*
 * Sends module 4, command 3 with a 16-byte body: the actor id as a long, then the goods id and the
 * count as ints, in that order.
 */
package game.request;

import java.io.DataOutputStream;

public class AddGoodsRequest extends GameRequest {

	public long actorId;
	
	private int goodsId;
	
	private int num;
	
	public AddGoodsRequest(DataOutputStream dos, long actorId, int goodsId,
			int num) {
		super(dos, 4, 3);
		this.actorId = actorId;
		this.goodsId = goodsId;
		this.num = num;
	}

	@Override
	public byte[] getBytes() {
		ioBuffer.putLong(actorId);
		ioBuffer.putInt(goodsId);
		ioBuffer.putInt(num);
		return ioBuffer.array();
	}

}
