/*
 * Computes a job's tracked cost as an hourly salary multiplied by the time tracked between the
 * param's two dates. For period requests the salary is resolved at the period end. When
 * accumulation is requested, the job's first tracking date is obtained as the START/TRACKED figure
 * through the FiguresManager. If tracking began before the period, the previous period's cost is
 * fetched from the manager and added. Datastore failures from these lookups are logged and
 * reported as the shared error result.
 */
package de.norvovex.figures.job;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.base.SimpleDatedValue;
import com.infodesire.v20.figures.FigureAgeDefinition;
import com.infodesire.v20.figures.FigureId;
import com.infodesire.v20.figures.FigureParam;
import com.infodesire.v20.figures.FigureSource;
import com.infodesire.v20.figures.FigureType;
import com.infodesire.v20.figures.FiguresManager;
import com.infodesire.v20.figures.Result;
import com.infodesire.v20.figures.ResultId;
import com.infodesire.v20.figures.base.BasicParam;
import com.infodesire.v20.figures.base.BasicResult;
import com.infodesire.v20.figures.base.ErrorResult;
import com.infodesire.v20.figures.base.SimpleFigureId;
import com.infodesire.v20.figures.base.SimpleResultId;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Cost figure based on tracked time, using the same salary lookup as the planned-cost figure but
 * with its final flag set to false.
 */
public class CostTrackedJob extends AbstractJobFigure {

    public static final FigureType TYPE = ProjectileFigureType.COST;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

    @Override
    public Result create( String clientId, FigureParam figureParam,
            FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        Document document = figureParam.getDocument();
        Application application = document.getApplication();
        ComputationCache recalculateCache = ComputationCache
                .getInstance( application );

        try {
            // The end date is only set for period requests; a total request leaves it null before
            // it is passed on to the salary lookup.
            DateTime end = null;
            if (!figureParam.isTotal()) {
                end = new DateTime( figureParam.getDate2() );
            }
            double salary = JobPricing.getHourlySalary( application, document,
                    new DateTime( end ), recalculateCache, false ).doubleValue();

            Job job = new JobDocument( document );
            // A fresh TimeTrackingCache is used here, so no tracking data is shared with other
            // figure computations.
            double time = job.findTrackedTime( figureParam.getDate1(),
                    figureParam.getDate2(), new TimeTrackingCache() );

            // Example: a salary of 80 and 12.5 tracked hours give a cost of 1000.
            BasicResult result = new BasicResult( resultId,
                    new SimpleDatedValue( new Value( salary * time ),
                            new Date() ) );
            if (figureParam.isAccumulated()) {
                Date trackingStart = null;
                // The start of tracking is asked for with the same param, so this lookup comes
                // from the START/TRACKED figure and not from the document directly.
                Result jobStartResult = figuresManager.getFigure( clientId,
                        new SimpleFigureId( ProjectileFigureType.START, SOURCE,
                                "Job" ),
                        figureParam, maxAge, true );
                // A null start value leaves trackingStart null, and then no earlier periods are
                // added.
                if (!jobStartResult.getValue().getValue().isNull()) {
                    trackingStart = jobStartResult
                            .getValue()
                            .getValue()
                            .dateValue()
                            .getTime();
                }
                // The previous period is added only when tracking began strictly before this
                // period's first date, which stops the chain at the period in which tracking
                // started.
                if (trackingStart != null
                        && trackingStart.before( figureParam.getDate1() )) {
                    FigureParam previousPeriod = BasicParam
                            .previousPeriod( figureParam );
                    // The previous period is fetched under this figure's own type and source, and
                    // its result is merged into the current one.
                    Result previousResult = figuresManager.getFigure(
                            clientId, new SimpleFigureId( TYPE, SOURCE, "Job" ),
                            previousPeriod, maxAge, true );
                    result.add( previousResult );
                }
            }
            return result;
        }
        catch (DatastoreException ex) {
            application.log( ex );
            return ErrorResult.ERROR_RESULT;
        }
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

}
