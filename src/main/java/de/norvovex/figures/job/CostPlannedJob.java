/*
 * Computes a job's planned cost as hourly salary multiplied by planned time. For a period request,
 * planned time is taken between the param's two dates. For a total request, the job's estimated
 * time is used. When accumulation is asked for and planning began before the period, the previous
 * period's figure is fetched from the FiguresManager under this figure's own type and source and
 * added to the result, so totals build up over consecutive periods. Datastore failures are logged
 * and turned into the shared error result.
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
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Planned costs of a job.
 *
 */
public class CostPlannedJob extends AbstractJobFigure {

    public static final FigureType TYPE = ProjectileFigureType.COST;
    public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

    @Override
    public Result create( String clientId, FigureParam figureParam,
            FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        Document document = figureParam.getDocument();
        Application application = document.getApplication();
        // The application-wide computation cache is handed to the salary lookup.
        ComputationCache recalculateCache = ComputationCache
                .getInstance( application );

        try {
            DateTime start = null;
            DateTime end = null;
            // Start and end are set together and only for period requests, so the planned-time
            // branch below runs exactly for non-total requests.
            if (!figureParam.isTotal()) {
                start = new DateTime( figureParam.getDate1() );
                end = new DateTime( figureParam.getDate2() );
            }
            // The salary is resolved for the period end, and the final flag is true here, whereas
            // the tracked-cost figure passes false.
            double salary = JobPricing.getHourlySalary( application, document,
                    new DateTime( end ), recalculateCache, true ).doubleValue();

            ComputationCache cache = ComputationCache.getInstance( application );
            Job job = new JobDocument( document );
            double time = 0;
            // A period request sums planned time between the two raw param dates; a total request
            // uses the job's overall estimated time.
            if (start != null && end != null)
                time = job.getPlannedTime( figureParam.getDate1(),
                        figureParam.getDate2(), cache, false );
            else
                time = job.getEstimatedTime();

            // Example: a salary of 80 and 10 hours of time give a cost of 800.
            BasicResult result = new BasicResult( resultId,
                    new SimpleDatedValue( new Value( salary * time ),
                            new Date() ) );

            // The previous period is added only when planning started strictly before this
            // period's first date, so a period that begins at or before planning start ends the
            // chain.
            if (figureParam.isAccumulated()) {
                Date planningStart = job.getBeginDatePlanning();
                if (planningStart != null
                        && planningStart.before( figureParam.getDate1() )) {
                    FigureParam previousPeriod = BasicParam
                            .previousPeriod( figureParam );
                    // The previous period is requested through the manager rather than computed
                    // directly, so that figure goes through the manager's handling for the given
                    // maxAge.
                    Result previousResult = figuresManager.getFigure(
                            clientId, new SimpleFigureId( TYPE, SOURCE, "Job" ),
                            previousPeriod, maxAge, true );
                    // The previous result is merged into this one, so an accumulated figure covers
                    // the earlier periods as well as this one.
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
