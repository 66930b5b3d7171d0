package de.norvovex.modules.productManagement;

/**
 * Marker of the product management listeners. The ticket states they compare ("00" new, "01"
 * assigned ... "06" approved) are the values of the Status field.
 */
public interface ProductManagementConstants {

}
