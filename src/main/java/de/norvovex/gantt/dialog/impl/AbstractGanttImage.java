/*
 * Renders a Gantt chart from a GanttDialogModel into a temporary JPEG file and keeps the click map
 * and chart of the last render. The constructor reserves the file. Each drawGantt builds a fresh
 * chart configured from the model, lets the subclass add rows, draws it over the model's date
 * range and size, and overwrites the same file. getImageMap and getGanttChart return null until
 * the first drawGantt.
 */
package de.norvovex.gantt.dialog.impl;

import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.application.LocalTime;
import com.infodesire.v20.locale.Translator;
import com.infodesire.v20.util.BaseIOException;
import com.infodesire.v20.util.GraphicsUtils;
import com.infodesire.v20.util.ImageMap;

import de.norvovex.gantt.GanttChart;
import de.norvovex.gantt.GanttHelper;
import de.norvovex.gantt.dialog.GanttDialogModel;
import de.norvovex.gantt.dialog.GanttImage;

import java.awt.Image;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class creates a gantt-chart image depending on the values set in the
 * model
 */
public abstract class AbstractGanttImage
implements GanttImage {

	protected final static Logger logger = Logger.getLogger( "bsm" );

	private File imageFile;
	private Translator translator;
	protected GanttDialogModel model;
	private ImageMap imageMap;
	private GanttChart ganttChart;
	private LocalTime localTime;

	/**
	 * Constuctor
	 */
	public AbstractGanttImage( Translator translator, GanttDialogModel model, LocalTime localTime ) throws BaseIOException {
		this.translator = translator;
		this.model = model;
		this.localTime = localTime;
		try {
			// getFileNamePrefix runs inside this constructor, before a subclass's own fields are
			// initialized. The file sits in the directory Fullname resolves for tmp and is removed
			// when the JVM exits normally.
			imageFile = File.createTempFile( getFileNamePrefix(), ".jpg", new File( Fullname.fullname( "tmp" ) ) );
			imageFile.deleteOnExit();
		} catch ( IOException ex ) {
			throw new BaseIOException( ex );
		}
	}

	protected abstract String getFileNamePrefix();


	public File getFile() {
		return imageFile;
	}


	public void drawGantt() throws BaseIOException {

		ganttChart = GanttHelper.createGanttChart();

		ganttChart.setConfiguration( model );
		ganttChart.setTranslator( translator );
		ganttChart.setShowInteractiveHandles( model.getShowInteractiveHandles() );

		addRows();

		imageMap = new ImageMap();
		Image image = ganttChart.draw(model.getStart(), model.getEnd(), model.getWidth(), model.getLineHeight(), imageMap, localTime);
		try {
			GraphicsUtils.saveJpg( image, imageFile.getAbsolutePath() );
		} catch ( IOException ex ) {
			throw new BaseIOException( ex );
		}
	}


	protected abstract void addRows();


	/**
	 * Returns the ImageMap
	 * 
	 * @return the ImageMap
	 */
	public ImageMap getImageMap() {
		return imageMap;
	}

	public GanttChart getGanttChart() {
		return ganttChart;
	}

}
