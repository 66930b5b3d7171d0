/*
 * Adds no behaviour; all events are handled by the inherited DefaultActionListener.
 */
package de.norvovex.templates.application;

public class ActionListener_CRMSupplierAddress extends DefaultActionListener{


}
