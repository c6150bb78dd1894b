/*
 * Decodes the "1-7" server state reply into a state, an id, platform and version strings, two IP
 * lists and a process id, then prints them with each list joined by commas.
 */
package game.response;

import java.util.ArrayList;
import java.util.List;

public class ServerStateResponse extends Response {
	
	private int state;
	
	/**
	 * These initial values are replaced by read before a handler calls execute.
	 */
	private int serverId = 1;
    
    private String platformString = "";
    
    private String version;
    
    private List<String> adminIpList;
    
    private List<String> maintainIpList;
    
    private long pid;

	@Override
	protected void read() {
		state = byteBuffer.getInt();
		serverId = byteBuffer.getInt();
		platformString = readString();
		version = readString();
		// Each list is a short count followed by that many short-prefixed strings; a count of 0
		// gives an empty list.
		short len = byteBuffer.getShort();
		adminIpList = new ArrayList<>();
		for (int i = 0; i < len; i++) {
			adminIpList.add(readString());
		}
		len = byteBuffer.getShort();
		maintainIpList = new ArrayList<>();
		for (int i = 0; i < len; i++) {
			maintainIpList.add(readString());
		}
		
		// The pid is read last, so it is only correct if both lists used up exactly their own
		// bytes.
		pid = byteBuffer.getLong();
	}

	@Override
	public String getKey() {
		return "1-7";
	}

	@Override
	public void execute() {
		System.out.println("-------------------------ServerInfo---------------------------");
		System.out.println("currentServerState:" + state);
		System.out.println("serverId:" + serverId);
		System.out.println("platformString:" + platformString);
		System.out.println("version:" + version);
		System.out.println("adminIpList:" + list2String(adminIpList));
		System.out.println("maintainIpList:" + list2String(maintainIpList));
		System.out.println("PID:" + pid);
		System.out.println("--------------------------------------------------------------");
	}
	
	/**
	 * Appends a comma after each item and drops the last one, so ["a","b"] gives "a,b"; an empty
	 * list returns "" early because deleteCharAt would fail on an empty buffer.
	 */
	private String list2String(List<String> list) {
		if (list.size() == 0) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (String string : list) {
			sb.append(string).append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

}
