/*
 * An exception that carries, beside its message, the type and name of the resource that could not
 * be found, both kept in public final fields for the catcher to read.
 */
package com.melrerel;

/**
 * Thrown when a resource that Melrerel needs is missing from the application.
 */
public class IdentifierNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	// the resource type and name that were not found
	public final String type;
	public final String id;

	public IdentifierNotFoundException(String message, String type, String id) {
		super(message);
		this.type = type;
		this.id = id;
	}
}
