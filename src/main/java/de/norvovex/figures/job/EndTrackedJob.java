/*
 * Reports the date of a job's last time tracking, read from a JobDocument built on the param's
 * document. Only the document and the result id are taken from the param; the result does not
 * depend on its dates or on the total/accumulated flags. When a last tracking exists, its date is
 * wrapped as a DateTime value. Otherwise a value created from the byte constant 5 is returned in
 * its place. Both results are stamped with the current time.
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
 * Last tracking of a job.
 *
 */
public class EndTrackedJob extends AbstractJobFigure {

    public static final FigureType TYPE = ProjectileFigureType.END;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

    @Override
    public Result create( String clientId, FigureParam figureParam,
            FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

        // TODO take time period into account

        Job job = new JobDocument( document );
        // The result depends only on findLastTracking and not on the requested period.
        Date end = job.findLastTracking();
        if (end != null) {
            return new BasicResult( resultId, new SimpleDatedValue( new Value(
                    new DateTime( end ) ), new Date() ) );
        }
        else {
            // A job with no tracking still gets a BasicResult rather than an error result,
            // carrying the value created from byte 5.
            return new BasicResult( resultId, new SimpleDatedValue(
                    Value.create( (byte) 5 ), new Date() ) );
        }
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

}
