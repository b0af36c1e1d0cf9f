package com.dorroren.dao;

/**
 * One audit record of the message database: who (actor) did what (action) to which message (nodeid) or
 * mailbox (target) and when (dt, seconds).
 */
public class Audit {

	private long id;
	private long nodeid;
	private long dt;
	private String action;
	private String actorUserid;
	private String actorUuid;
	private String targetUserid;
	private String ip;
	private String jobname;
	private String name;

	/**
	 * True if the text holds a UTF-16 surrogate pair (a character outside the BMP).
	 */
	public static boolean hasSurrogatePair(String text) {
		if (text == null) {
			return false;
		}
		// Stops one short of the end because a pair needs two chars. Null or a text of length 0 or
		// 1 gives false.
		for (int i = 0; i < text.length() - 1; i++) {
			if (Character.isSurrogatePair(text.charAt(i), text.charAt(i + 1))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The text without its surrogate pairs, which not every database can store.
	 */
	public static String filterSurrogatePair(String text) {
		// Null and texts without a pair come back as the very same object.
		if (!hasSurrogatePair(text)) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			if (i < text.length() - 1 && Character.isSurrogatePair(text.charAt(i), text.charAt(i + 1))) {
				i++;
			} else {
				sb.append(text.charAt(i));
			}
		}
		return sb.toString();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getNodeid() {
		return nodeid;
	}

	public void setNodeid(long nodeid) {
		this.nodeid = nodeid;
	}

	public long getDt() {
		return dt;
	}

	public void setDt(long dt) {
		this.dt = dt;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActorUserid() {
		return actorUserid;
	}

	public void setActorUserid(String actorUserid) {
		this.actorUserid = actorUserid;
	}

	public String getActorUuid() {
		return actorUuid;
	}

	public void setActorUuid(String actorUuid) {
		this.actorUuid = actorUuid;
	}

	public String getTargetUserid() {
		return targetUserid;
	}

	public void setTargetUserid(String targetUserid) {
		this.targetUserid = targetUserid;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getJobname() {
		return jobname;
	}

	public void setJobname(String jobname) {
		this.jobname = jobname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
