/*
 * Declares an empty package-private class that holds no fields or methods.
 */
package de.norvovex.modules.productManagement;

class ViewTicketsViewBuilder$1 {
	
}
