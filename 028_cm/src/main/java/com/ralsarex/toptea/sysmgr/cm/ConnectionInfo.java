/*
 * Describes a typed link between two managed objects, held by their ids, together with a direction
 * and an optional name. For two-way links, equality, hashing and ordering treat the ids as an
 * unordered pair; for one-way links, order counts. The name is left out of all three and is
 * compared only by like. The type code indexes STRING_TYPE in toString.
 */
package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.util.StringUtil;

import java.io.Serializable;

public final class ConnectionInfo implements Serializable,Cloneable,Comparable{
    public final static byte DIRECTION_DOUBLE = 0;
    public final static byte DIRECTION_SINGLE = 1;
    public final static String[] STRING_DIRECTION = {"双向的","单向的"};

    /**
     * Type codes index STRING_TYPE, so toString needs a value from 0 to 4.
     */
    public final static byte TYPE_NETLINK = 0;
    public final static byte TYPE_DEPEND = 1;
    public final static byte TYPE_FLOW = 2;
    public final static byte TYPE_ATTR_DEPEND = 3;
    public final static byte TYPE_CHILD = 4;
    public final static String[] STRING_TYPE = {"网络链接", "基本依赖", "数据链","属性依赖","子对象"};

    private byte connectionType;
    private byte direction;
    private String name=null;
    private String fromMoId;
    private String toMoId;

	public ConnectionInfo() {
	}

	public ConnectionInfo(String fromId, String toId, byte type, byte direction) {
		this(fromId, toId, type, direction, null);
	}

	public ConnectionInfo(String fromId, String toId, byte type,byte direction, String name) {
		this.fromMoId = fromId;
		this.toMoId = toId;
		this.connectionType = type;
		this.direction = direction;
		this.name = name;
	}

    public void setConnectionType(byte connectionType) {
        this.connectionType = connectionType;
    }

    public void setDirection(byte direction) {
        this.direction = direction;
    }

    public void setFromMoId(String fromMoId) {
        this.fromMoId = fromMoId;
    }

    public void setToMoId(String toMoId) {
        this.toMoId = toMoId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte getConnectionType() {
        return connectionType;
    }

    public byte getDirection() {
        return direction;
    }

    public String getFromMoId() {
        return fromMoId;
    }

    public String getToMoId() {
        return toMoId;
    }

    public String getName() {
        return name;
    }

	/**
	 * The fields are primitives and strings, so the shallow copy from Object.clone shares no state
	 * that can be changed.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean equals(Object obj){
        if(!(obj instanceof ConnectionInfo)){
            return false;
        }
        ConnectionInfo conn = (ConnectionInfo)obj;
        if(connectionType!=conn.connectionType) return false;
        if(direction!=conn.direction) return false;
        // Example: two-way ("A","B") equals ("B","A"), while one-way ("A","B") equals only
        // ("A","B").
        if(direction == DIRECTION_DOUBLE){
        	if((fromMoId.equals(conn.fromMoId) && toMoId.equals(conn.toMoId))
        		|| (fromMoId.equals(conn.toMoId) && toMoId.equals(conn.fromMoId))){
        		return true;
        	}
        }
        else{
        	if((fromMoId.equals(conn.fromMoId) && toMoId.equals(conn.toMoId))){
        		return true;
        	}
        }
        return false;
	}

	public int hashCode(){
		int h = connectionType * 31 + direction;
		int from = fromMoId == null ? 0 : fromMoId.hashCode();
		int to = toMoId == null ? 0 : toMoId.hashCode();
		// Adding the two id hashes gives the same value in either order, which keeps hashCode
		// consistent with equals for two-way links.
		if(direction == DIRECTION_DOUBLE){
			return h * 31 + (from + to);
		}
		return (h * 31 + from) * 31 + to;
	}

	public int compareTo(Object obj){
		ConnectionInfo conn = (ConnectionInfo)obj;
		// Type and direction are bytes, so their difference cannot overflow.
		if(connectionType!=conn.connectionType) return connectionType-conn.connectionType;
		if(direction!=conn.direction) return direction-conn.direction;

		// Both sides share the same direction here. Two-way ids are ordered first, so ("B","A")
		// compares as ("A","B") and equals its reverse.
		if(direction == DIRECTION_DOUBLE){
        	String minId0,maxId0;
        	if(fromMoId.compareTo(toMoId)>0){
        		minId0 = toMoId;
        		maxId0 = fromMoId;
        	}
        	else{
        		minId0 = fromMoId;
        		maxId0 = toMoId;
        	}
        	String minId1,maxId1;
        	if(conn.fromMoId.compareTo(conn.toMoId)>0){
        		minId1 = conn.toMoId;
        		maxId1 = conn.fromMoId;
        	}
        	else{
        		minId1 = conn.fromMoId;
        		maxId1 = conn.toMoId;
        	}
        	int compare = minId0.compareTo(minId1);
        	if(compare != 0) return compare;
        	return maxId0.compareTo(maxId1);
		}
        else{
        	int compare = fromMoId.compareTo(conn.fromMoId);
        	if(compare != 0) return compare;
        	return toMoId.compareTo(conn.toMoId);
        }
	}

    /**
     * Matches by name and by ids in either order, with type and direction ignored.
     */
    public boolean like(ConnectionInfo conn){
    	if(!StringUtil.equals(name, conn.name)) return false;
    	if((fromMoId.equals(conn.fromMoId) && toMoId.equals(conn.toMoId))
    		|| (fromMoId.equals(conn.toMoId) && toMoId.equals(conn.fromMoId))){
    		return true;
    	}
    	return false;
    }

    /**
     * Nothing is appended for a null name.
     */
    public String toString(){
        StringBuilder sb = new StringBuilder("从");
        sb.append(fromMoId).append("到").append(toMoId).append("的").
        append(STRING_TYPE[connectionType]).append(name==null?"":name);
        return sb.toString();
    }

}
