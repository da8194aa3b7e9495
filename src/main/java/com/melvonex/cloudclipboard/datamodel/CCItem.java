package com.melvonex.cloudclipboard.datamodel;

/**
 * A clip kept on the server, known by the id that the server gave it.
 */
public class CCItem {

	private int id;

	public CCItem(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
