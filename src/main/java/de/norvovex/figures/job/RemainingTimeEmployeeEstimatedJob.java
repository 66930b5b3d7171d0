/*
 * Reports the remaining time of a job as the employees estimated it in the latest progress entry
 * found up to a cutoff date. The cutoff is the end of the requested period, or the application's
 * current local time for total requests. The method looks up progress on a JobDocument through a
 * short-lived TimeTrackingCache and returns the time to completion, unscaled, in a BasicResult
 * dated now. It uses the same progress lookup as the completion figures.
 */
package de.norvovex.figures.job;

import com.infodesire.v20.application.Application;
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
import com.infodesire.v20.figures.base.BasicResult;
import com.infodesire.v20.figures.base.SimpleFigureId;
import com.infodesire.v20.figures.base.SimpleResultId;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Remaining-time figure taken directly from the progress entry, with no clamping or further
 * calculation.
 */
public class RemainingTimeEmployeeEstimatedJob extends AbstractJobFigure {

    public static final FigureType TYPE = ProjectileFigureType.REMAINING_TIME;
    public static final FigureSource SOURCE = ProjectileFigureSource.EMPLOYEE_ESTIMATED;
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE,
            "Job" );

    @Override
    public Result create( String clientId, FigureParam figureParam,
            FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        Document document = figureParam.getDocument();
        Application application = document.getApplication();
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

        // A total request leaves the end date null, which selects the current local time as the
        // cutoff below.
        DateTime end = null;
        if (!figureParam.isTotal())
            end = new DateTime( figureParam.getDate2() );

        Date endDate = null;
        if (end != null)
            endDate = end.getTime();
        else
            endDate = application.getLocalTime().now().getTime();

        TimeTrackingCache timeTrackingCache = new TimeTrackingCache();
        Job job = new JobDocument( document );
        Progress progress = job.findProgress( endDate, timeTrackingCache );

        // A missing progress entry, or a missing time to completion, is reported as 0.
        double remainingTime = 0;
        if (progress != null) {
            Double temp = progress.getTimeToCompletion();
            if (temp != null)
                remainingTime = temp;
        }

        // Unlike the calculated completion figure, a negative time to completion is passed through
        // here unchanged.
        return new BasicResult( resultId, new SimpleDatedValue( new Value(
                remainingTime ), new Date() ) );
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

}
