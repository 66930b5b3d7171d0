package de.norvovex.figures.job;

import com.infodesire.v20.figures.FigureFactory;

/**
 * Base class of the job figures. Flat figures are not supported.
 *
 */
public abstract class AbstractJobFigure implements FigureFactory {

    /**
     * Every job figure inherits this, so none of them offers a flat figure.
     */
    @Override
    public boolean supportsFlatFigure() {
        return false;
    }

}
