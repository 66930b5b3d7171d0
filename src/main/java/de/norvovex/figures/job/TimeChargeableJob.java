/*
 * Reports a job's chargeable time, obtained from the de.norvovex.project Job helper built on the
 * param's document. A total request returns the job's overall assessable time directly. A period
 * request asks for the assessable time between the param's two dates. When accumulation is
 * requested, the first tracking date is obtained as the START/TRACKED figure from the
 * FiguresManager. If tracking began before the period, the previous period's chargeable time is
 * fetched from the manager and merged in. Unlike the cost figures, no datastore exception is
 * caught here.
 */
package de.norvovex.figures.job;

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
import com.infodesire.v20.figures.base.SimpleFigureId;
import com.infodesire.v20.figures.base.SimpleResultId;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Job;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Chargeable time of a job.
 *
 */
public class TimeChargeableJob extends AbstractJobFigure {

    public static final FigureType TYPE = ProjectileFigureType.TIME;
    public static final FigureSource SOURCE = ProjectileFigureSource.CHARGEABLE;
    public static final FigureId ID = new SimpleFigureId(TYPE, SOURCE, "Job" );

    @Override
    public Result create( String clientId, FigureParam figureParam,
            FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

        // This Job is the one from de.norvovex.project, not the pmkernel Job used by the other
        // job figures.
        Job jobUtil = new Job( document );
        // A total request returns straight away, so accumulation is applied only to period
        // requests.
        if (figureParam.isTotal()) {
            return new BasicResult( resultId, new SimpleDatedValue( new Value(
                    jobUtil.getAssessableTime() ), new Date() ) );
        }
        else {
            // The raw param dates are wrapped as DateTime values to bound the assessable-time
            // query.
            DateTime begin = new DateTime( figureParam.getDate1() );
            DateTime end = new DateTime( figureParam.getDate2() );
            double time = jobUtil.getAssessableTime( begin, end );
            BasicResult result = new BasicResult( resultId, new SimpleDatedValue(
                    new Value( time ), new Date() ) );

            if (figureParam.isAccumulated()) {
                Date trackingStart = null;
                // The first tracking date comes from the START/TRACKED figure for the same param,
                // so it is the value that StartTrackedJob produces.
                Result jobStartResult = figuresManager.getFigure( clientId,
                        new SimpleFigureId( ProjectileFigureType.START, ProjectileFigureSource.TRACKED,
                                "Job" ),
                        figureParam, maxAge, true );
                // A null start value leaves trackingStart null, and then nothing from earlier
                // periods is added.
                if (!jobStartResult.getValue().getValue().isNull()) {
                    trackingStart = jobStartResult
                            .getValue()
                            .getValue()
                            .dateValue()
                            .getTime();
                }
                // The previous period is added only when tracking began strictly before this
                // period's first date, which ends the chain at the period in which tracking
                // started.
                if (trackingStart != null
                        && trackingStart.before( figureParam.getDate1() )) {
                    FigureParam previousPeriod = BasicParam
                            .previousPeriod( figureParam );
                    // The previous period's chargeable time is requested under this figure's own
                    // type and source and merged into the current result.
                    Result previousResult = figuresManager.getFigure(
                            clientId, new SimpleFigureId( TYPE, SOURCE, "Job" ),
                            previousPeriod, maxAge, true );
                    result.add( previousResult );
                }
            }
            return result;
        }
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

}
