/*
 * Serializable description of a Quran text: id, name, translator, language, last-update string and
 * links. toString prints each field on its own labelled line and lists the links through
 * Arrays.toString.
 */
package com.elteza.muslim.model;

import java.io.Serializable;
import java.util.Arrays;

public class Quran implements Serializable {

	private static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public String translator;
	public String language;
	public String lastupdate;
	public String[] links;

	@Override
	public String toString() {
		return "\nID:" + id + "\nNAME:" + name + "\nTRANSLATOR:"
				+ translator + "\nLANGUAGE:" + language + "\nLASTUPDATE:"
				+ lastupdate + "\nLinksContent" + Arrays.toString(links) + "\n";
	}
}
