/*
 * Holds a book name set at construction and an id that callers assign afterwards.
 */
package com.elteza.muslim.model;

public class Book {

	public int id;
	public String name;

	public Book(String name)
	{
		this.name = name;
	}
}
