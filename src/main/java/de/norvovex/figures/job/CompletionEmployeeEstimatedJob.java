/*
 * Reports a job's completion in percent as the employees entered it in the latest progress entry
 * found up to a cutoff date. The cutoff is the end of the requested period, or the application's
 * current local time for total requests. The method looks up progress on a JobDocument built from
 * the param's document, reads its state, and returns it scaled by 100 in a BasicResult dated now.
 * Tracked time plays no part here, unlike the calculated completion figure.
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
 * Completion of a job as estimated by the employees (state of the progress
 * entry), in percent.
 *
 */
public class CompletionEmployeeEstimatedJob extends AbstractJobFigure {

    public static final FigureType TYPE = ProjectileFigureType.COMPLETION;
    public static final FigureSource SOURCE = ProjectileFigureSource.EMPLOYEE_ESTIMATED;
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE,
            "Job" );

    @Override
    public Result create( String clientId, FigureParam figureParam,
            FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        Document document = figureParam.getDocument();
        Application application = document.getApplication();
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

        // The end date exists only for period requests; total requests leave it null and use the
        // current local time below.
        DateTime end = null;
        if (!figureParam.isTotal())
            end = new DateTime( figureParam.getDate2() );

        Date endDate = null;
        if (end != null)
            endDate = end.getTime();
        else
            endDate = application.getLocalTime().now().getTime();

        // The cache is created only because findProgress requires one; it lives just for this
        // call.
        TimeTrackingCache timeTrackingCache = new TimeTrackingCache();
        Job job = new JobDocument( document );
        Progress progress = job.findProgress( endDate, timeTrackingCache );

        // With no progress entry, or a progress entry without a state, completion is reported as
        // 0.
        double completion = 0;
        if (progress != null) {
            Double temp = progress.getState();
            if (temp != null)
                completion = temp;
        }

        // The state is multiplied by 100, so a state of 0.4 is reported as 40.
        return new BasicResult( resultId, new SimpleDatedValue( new Value(
                completion * 100 ), new Date() ) );
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

}
