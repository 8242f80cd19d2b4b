/*
 * Pairs a name with a value of any type in public fields.
 */
package com.galdenix.bbwoo.data;

public class MetaData {
	public String name;
	public Object value;
	
	public MetaData() {
	}
	
	public MetaData(String name,Object value){
		this.name = name;
		this.value = value;
	}
}
