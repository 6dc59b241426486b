/*
 * A mutable tree node that holds a name, an optional DataType (null when built with the name
 * alone) and an ordered list of children. Trees are grown with addChild and searched one level at
 * a time with getChild.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.DataType;

import java.util.ArrayList;

public class SchemaIrFieldNode {

	private String name;
	private DataType type;
	private ArrayList<SchemaIrFieldNode> children;

	public SchemaIrFieldNode(String name){
		this(name,null);
	}

	public SchemaIrFieldNode(String name, DataType type){
		this.name = name;
		this.type = type;
		this.children = new ArrayList<>();
	}

	public String name() { return name; }
	public DataType dataType() { return type; }
	/**
	 * This returns the live children list, so changes to it alter the node.
	 */
	public ArrayList<SchemaIrFieldNode> getChildren() { return children;	}

	public void setType(DataType type){ this.type = type; }

	public void addChild(SchemaIrFieldNode child) { children.add(child); }

	/**
	 * This is a linear scan that returns the first child with an equal name, or null when there is
	 * none. A null argument throws NullPointerException.
	 */
	public SchemaIrFieldNode getChild(String name){
		for(SchemaIrFieldNode node:children)
			if(name.equals(node.name())) return node;
		return null;
	}
}
