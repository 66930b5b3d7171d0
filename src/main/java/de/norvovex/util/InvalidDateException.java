/*
 * A checked exception that only carries a message text.
 */
package de.norvovex.util;

public class InvalidDateException extends Exception {

public InvalidDateException(String ex) {
	super(ex);
}

}
