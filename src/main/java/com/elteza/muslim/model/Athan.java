/*
 * Serializable holder that pairs a name with an array of link strings.
 */
package com.elteza.muslim.model;

import java.io.Serializable;

public class Athan implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String[] links;
}
