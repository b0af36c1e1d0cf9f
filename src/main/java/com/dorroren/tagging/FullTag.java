/*
 * Holds one tag value together with the natural key of the tag it belongs to, and neither changes
 * after construction. The three convenience constructors take the value from a MessageTag and/or
 * the key from a Tag, then delegate to the two-string constructor.
 */
package com.dorroren.tagging;

public class FullTag{
	private final String value;
	private final String naturalID;
	
	public FullTag(MessageTag mtag, Tag tag){
		this(mtag.getValue(), tag.getNaturalKey());
	}
	
	public FullTag(String value, String naturalID){
		this.value = value;
		this.naturalID = naturalID;
	}
	
	public FullTag(String value, Tag tag){
		this(value, tag.getNaturalKey());
	}
	
	public FullTag(MessageTag mtag, String naturalID){
		this(mtag.getValue(), naturalID);
	}

	public synchronized String getValue() {
		return value;
	}

	public synchronized String getNaturalID() {
		return naturalID;
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("FullTag [naturalID=");
		builder.append(naturalID);
		builder.append(", value=");
		builder.append(value);
		builder.append("]");
		return builder.toString();
	}
}
