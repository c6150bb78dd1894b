/*
 * Dispatches a reply, given its module, command, status and body, to a Response registered under
 * the key "module-cmd", then prints an input prompt. One instance of each of the five reply types
 * is made up front and reused, so each call overwrites that object's fields.
 */
package handler;

import game.response.ActorEntityResponse;
import game.response.AddGoodsResponse;
import game.response.EntityInfoResponse;
import game.response.GetOnlineResponse;
import game.response.Response;
import game.response.ServerStateResponse;

import java.util.HashMap;
import java.util.Map;

public class ResponseHandler {
	
	private Map<String, Response> responseMap = new HashMap<>();

	public ResponseHandler() {
		Response response = new GetOnlineResponse();
		responseMap.put(response.getKey(), response);
		
		response = new ServerStateResponse();
		responseMap.put(response.getKey(), response);
		
		response = new EntityInfoResponse();
		responseMap.put(response.getKey(), response);
		
		response = new ActorEntityResponse();
		responseMap.put(response.getKey(), response);
		
		response = new AddGoodsResponse();
		responseMap.put(response.getKey(), response);
	}

	private String getKey(byte module, byte cmd) {
		// Bytes concatenate as signed decimals, so module 1, cmd 7 gives "1-7".
		return module + "-" + cmd;
	}

	public void execute(byte module, byte cmd, short state, byte[] bytes) {
		// Replies with the 1-5 pair, which HeartBeatRequest uses, return before any output,
		// including the prompt.
		if (cmd == 5 && module == 1) {
			return;
		}
		if (state == 0) {
			// A successful 1-4 reply, the pair ShutdownServerRequest sends, also returns with no
			// output.
			if (cmd == 4 && module == 1) {
				return;
			}
			if (bytes != null) {
				Response response = responseMap.get(getKey(module, cmd));
				// An unknown key prints nothing before the prompt.
				if (response != null) {
					response.setBytes(bytes);
					response.execute();
				}
			} else {
				System.out.println("execute succes!");
			}
		} else {
			System.out.println("execute fail! stateCode:" + state);
		}
		System.out.println("please input:");
	}
	
}
