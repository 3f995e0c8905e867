/*
 * Serializable reciter record with a name, a type, a numeric id and a list of Link objects.
 * toString reports the number of links rather than listing them. Equality compares only the class
 * and the id, so new Reciter(id) equals any stored reciter with that id, whatever its name or
 * links.
 */
package com.elteza.muslim.model;

import java.io.Serializable;
import java.util.List;

public class Reciter implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public List<Link> links;
	public String type;
	public int id;

	public Reciter()
	{

	}
	public Reciter(int id)
	{
		this.id = id;
	}
	@Override
	public String toString() {
		return "NAME:" + name + "\nTYPE:" + type + "\nLinksSize:"
				+ links.size() + "\n";
	}

	@Override
	public boolean equals(Object obj) {
		
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Reciter other = (Reciter) obj;
		if (id != other.id)
			return false;
		return true;
	}
	
	
	
}
