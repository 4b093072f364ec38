/*
 * Checked exception for directory library errors, with a subclass that browse handlers throw for
 * unknown objects.
 */
package com.torletro.spark.directory;

public class CLDLException extends Exception {
	private static final long serialVersionUID = 1L;

	public CLDLException(String message) {
		super(message);
	}
	
	public static class CLDLNoSuchObjectException extends CLDLException {
		public CLDLNoSuchObjectException(String message) {
			super(message);
		}
	}
}
