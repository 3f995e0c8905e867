/*
 * Serializable wrapper for one link string, whose toString puts a label before it and a newline
 * after it.
 */
package com.elteza.muslim.model;

import java.io.Serializable;

public class Link implements Serializable {

	private static final long serialVersionUID = 1L;
	public String link;

	@Override
	public String toString() {
		return "LINK:" + link + "\n";
	}
}
