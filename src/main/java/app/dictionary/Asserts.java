/*
 * Throws an Error with message "assert" when the given condition is false.
 */
package app.dictionary;

public class Asserts {
	public static void assertTrue(boolean result) {
		if(!result) throw new java.lang.Error("assert");
	}
}
