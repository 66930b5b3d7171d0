/*
 * Registers eight job figure factories with the given FiguresManager, all inside the constructor,
 * so making the object is the whole registration; it keeps no reference to the manager afterwards.
 */
package de.norvovex.figures;

import com.infodesire.v20.figures.FiguresManager;

import de.norvovex.figures.job.CompletionCalculatedJob;
import de.norvovex.figures.job.CompletionEmployeeEstimatedJob;
import de.norvovex.figures.job.CostPlannedJob;
import de.norvovex.figures.job.CostTrackedJob;
import de.norvovex.figures.job.EndTrackedJob;
import de.norvovex.figures.job.RemainingTimeEmployeeEstimatedJob;
import de.norvovex.figures.job.StartTrackedJob;
import de.norvovex.figures.job.TimeChargeableJob;

/**
 * Server component that registers Projectile's figure factories (the job figures) with the
 * figures manager when it is made.
 */
public class ProjectileFigures {

    /**
     * Each factory is a new instance, so a second ProjectileFigures on the same manager registers
     * eight more.
     */
    public ProjectileFigures( FiguresManager figuresManager ) {
        figuresManager.register( new CompletionCalculatedJob() );
        figuresManager.register( new CompletionEmployeeEstimatedJob() );
        figuresManager.register( new CostPlannedJob() );
        figuresManager.register( new CostTrackedJob() );
        figuresManager.register( new EndTrackedJob() );
        figuresManager.register( new RemainingTimeEmployeeEstimatedJob() );
        figuresManager.register( new StartTrackedJob() );
        figuresManager.register( new TimeChargeableJob() );
    }

}
