/*
 * Reports the date of a job's first time tracking, read from a JobDocument built on the param's
 * document, regardless of the requested period. If a tracking exists, its date is wrapped as a
 * DateTime value. Otherwise a value created from the byte constant 5 is returned. This figure's ID
 * matches the START/TRACKED id that the tracked-cost and chargeable-time figures request from the
 * FiguresManager, so it decides whether those figures add earlier periods when they accumulate.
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
import com.infodesire.v20.figures.base.BasicResult;
import com.infodesire.v20.figures.base.SimpleFigureId;
import com.infodesire.v20.figures.base.SimpleResultId;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * First tracking of a job.
 *
 */
public class StartTrackedJob extends AbstractJobFigure {

    public static final FigureType TYPE = ProjectileFigureType.START;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE,
            "Job" );

    @Override
    public Result create( String clientId, FigureParam figureParam,
            FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

        // TODO take time period into account

        Job job = new JobDocument( document );
        // The result comes from the job's first tracking and ignores the param's dates.
        Date start = job.findFirstTracking();
        // When a tracking is found, its date is the value that accumulating figures read with
        // dateValue.
        if (start != null) {
            return new BasicResult( resultId, new SimpleDatedValue( new Value(
                    new DateTime( start ) ), new Date() ) );
        }
        else {
            // A job without tracking still returns a BasicResult, carrying the value created from
            // byte 5 instead of a date.
            return new BasicResult( resultId, new SimpleDatedValue(
                    Value.create( (byte) 5 ), new Date() ) );
        }
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

}
