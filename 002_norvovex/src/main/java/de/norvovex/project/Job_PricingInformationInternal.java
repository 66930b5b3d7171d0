/*
 * Declares an empty public class with no fields or methods.
 */
package de.norvovex.project;

public class Job_PricingInformationInternal {
}
