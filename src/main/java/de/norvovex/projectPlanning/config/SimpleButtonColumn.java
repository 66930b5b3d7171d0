/*
 * Column with fixed type code 2; the icon column uses 1 and the field column 3.
 */
package de.norvovex.projectPlanning.config;

/**
 * Simple button column.
 */

public class SimpleButtonColumn extends AbstractColumn {


    public byte getType() {
        return 2;
    }
    
    
}
