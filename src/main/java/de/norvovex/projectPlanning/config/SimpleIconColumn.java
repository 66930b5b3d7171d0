package de.norvovex.projectPlanning.config;

/**
 * Simple icon column.
 */

public class SimpleIconColumn extends AbstractColumn {

    /**
     * Type code 1 marks icon columns; button columns use 2, field columns 3.
     */
    public byte getType() {
        return 1;
    }


}
