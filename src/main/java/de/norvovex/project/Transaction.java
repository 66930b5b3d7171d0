/*
 * Declares an empty public class with no fields or methods beyond Object's.
 */
package de.norvovex.project;

public class Transaction {
  
}
