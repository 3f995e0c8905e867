/*
 * Pairs an aya index with its text; toString returns only the text, so a list of Aya objects
 * displays as plain text.
 */
package com.elteza.muslim.model;

public class Aya {

	public int indexAya;
	public String textAya;

	public Aya(int indexAya, String textAya)
	{
		this.indexAya = indexAya;
		this.textAya = textAya;
	}


	@Override
	public String toString() {
		return textAya;
	}
}
