/*
 * Computes how complete a job is as a percentage, taking tracked time as the share of tracked plus
 * remaining time. A single cutoff date is used for every lookup: the end of the requested period,
 * or the application's current local time for total requests. A fresh TimeTrackingCache is shared
 * between the progress lookup and the tracked-time lookup on one JobDocument. The percentage is
 * wrapped in a BasicResult stamped with the time of computation.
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

public class CompletionCalculatedJob extends AbstractJobFigure {

    public static final FigureType TYPE = ProjectileFigureType.COMPLETION;
    public static final FigureSource SOURCE = ProjectileFigureSource.CALCULATED;
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE,
            "Job" );

    @Override
    public Result create( String clientId, FigureParam figureParam,
            FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        Document document = figureParam.getDocument();
        Application application = document.getApplication();
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

        // Only period requests have an end date; for a total request it stays null and the branch
        // below falls back to the current local time.
        DateTime end = null;
        if (!figureParam.isTotal())
            end = new DateTime( figureParam.getDate2() );

        Date endDate = null;
        if (end != null)
            endDate = end.getTime();
        else
            endDate = application.getLocalTime().now().getTime();

        // This one cache serves both findProgress and findTrackedTime, so the two lookups can
        // reuse tracking data within this call.
        TimeTrackingCache timeTrackingCache = new TimeTrackingCache();
        Job job = new JobDocument( document );
        Progress progress = job.findProgress( endDate, timeTrackingCache );

        // Missing progress, or progress without a time to completion, counts as zero remaining
        // time, so the job then reads as 100% complete if any time was tracked.
        double remainingTime = 0;
        if (progress != null) {
            Double temp = progress.getTimeToCompletion();
            if (temp != null)
                remainingTime = temp;
        }
        // A negative remaining time is clamped to zero so that completion cannot rise above 100%.
        if (remainingTime < 0) {
            remainingTime = 0;
        }

        double completion = 0;
        // Null is passed as the start date, while the end date is the same cutoff used for the
        // progress lookup.
        double trackedTime = job.findTrackedTime( null, endDate,
                timeTrackingCache );
        // Example: 30 tracked and 10 remaining give 40 in total, so completion is 0.75 and 75 is
        // reported.
        double totalTime = trackedTime + remainingTime;
        // A total of zero leaves completion at 0 instead of dividing by zero.
        if (totalTime != 0)
            completion = trackedTime / totalTime;

        // The ratio is scaled to percent, and the value is dated with the current time rather than
        // with the period end.
        return new BasicResult( resultId, new SimpleDatedValue( new Value(
                completion * 100 ), new Date() ) );
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

}
