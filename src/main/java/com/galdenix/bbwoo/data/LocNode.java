/*
 * Represents one selectable place in a location tree, linked to its parent by id string. Two nodes
 * are equal when their id and name match.
 */
package com.galdenix.bbwoo.data;

import java.io.Serializable;

public class LocNode implements Serializable {

	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String PARENT = "parent";
	public static final String ISO = "iso";

	public String id = "";
	
	public String name = "";
	
	public String parent = "";
	
	public String iso = "";
	
	/**
	 * Selection state is not copied by cloneNode and is ignored by equals and hashCode.
	 */
	public boolean isSelected = false;

	public LocNode() {
	}

	public LocNode(String id,String name,String parent){
		this.id = id;
		this.name = name;
		this.parent = parent;
	}
	
	/**
	 * Copies id, name, parent and iso, so the clone starts unselected.
	 */
	public LocNode cloneNode(){
		LocNode node = new LocNode(this.id,this.name,this.parent);
		node.iso = this.iso;
		return node;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean flag = false;
		if(o != null && o instanceof LocNode){
			LocNode node = (LocNode)o;
			// parent and iso play no part, so nodes under different parents match when id and name
			// agree.
			flag = this.id.equals(node.id) && this.name.equals(node.name);
		}
		return flag;
	}

	@Override
	public int hashCode() {
		// Only id and name count, as in equals; both must be non-null here.
		return id.hashCode() + name.hashCode();
	}
	
	@Override
	public String toString() {
		return new StringBuffer("location node(id:").append(id).append(" name:").append(name).append(")").toString();
	}
}
