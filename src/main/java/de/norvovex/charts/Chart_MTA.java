/*
 * Builds a chart image that plots project milestones and their deadlines against time, plus a
 * worksheet table of the same data. evaluate stores each top project's link in column 0 of the
 * default worksheet. format then calls createImage, which reads those links back and runs
 * fetchData on each project. fetchData walks the project and its subprojects, filling the
 * "MeilenSteine" worksheet, two parallel vectors and the shared startDate/endDate range.
 * drawDiagram scales every date into pixels between that range and saves the image; evaluate must
 * run first because parameters is only set there.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.ImageMaker;
import com.infodesire.v20.chart.ImageOnlyChart;
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.MalformedDocumentLinkException;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class Chart_MTA extends AbstractProjectileChart
							 implements ImageOnlyChart
{

	/**
	 * timeToPixel maps startDate to this offset and endDate to width, so both axes run from 40 to
	 * width.
	 */
	protected static final int MIN_XY = 40; //innerer Abstand von X- und Y-Achse zum linken oberen Rand
	/**
	 * The image is (width + 110) pixels square, which leaves room right of and below the plot for
	 * labels and the legend.
	 */
	protected static final int MARGIN = 110; //Rand rechts
	/**
	 * Symbols are 10 pixels wide, so moving the upper-left corner back by 4 puts the data point
	 * near the symbol's middle.
	 */
	protected static final int ALIGN = 4; //Versatz Meilensteinsymbol

	/**
	 * Set by evaluate; createImage reads Width and LineHeight from it.
	 */
	protected Document parameters;
	/**
	 * Usable plot size in pixels, set by createImage and read by drawDiagram, timeToPixel and
	 * putLegend.
	 */
	protected int width;

	/**
	 * Parallel to milestoneDeadlinesVector: fetchData appends to both in the same loop pass, so
	 * index i in one matches index i in the other.
	 */
	protected Vector milestoneEntryVector;
	protected Vector milestoneDeadlinesVector;
	/**
	 * Holds one triple per symbol (x array, y array, point count), six symbols in all, so
	 * putMilestone reads it with a stride of 3.
	 */
	protected Vector symbolsVector; //content: x-,y-Punkte und Punktanzahl für jedes einzelne Symbol

	/**
	 * Earliest and latest of all milestone, definition, report and deadline dates that fetchData
	 * has seen; timeToPixel scales between them.
	 */
	protected DateTime startDate;
	protected DateTime endDate;
	protected ImageMaker imageMaker; //Klasse zum Erzeugen der Grafik
	protected NiceColors niceColors; //bietet mehrere schöne Farben

	protected String filename; //Dateiname unter dem die Grafik gepeichert wird

	public Chart_MTA ()
	{
		super ();
	}

	/**
	 * The vectors created here are replaced again on each createImage call.
	 */
	public Chart_MTA (Application application)
	{
		super (application, "Chart_MTA");

		milestoneEntryVector = new Vector ();
		milestoneDeadlinesVector = new Vector ();
		symbolsVector = makeSymbols ();

		startDate = null;
		endDate = null;

		imageMaker = new ImageMaker ();
		niceColors = new NiceColors ();
	}

	/**
	 * Defines the four columns of the "MeilenSteine" worksheet at positions 0 to 3; fetchData
	 * fills them by name through setFieldValue.
	 */
	protected void addColumns ()
	{
		Projectile p = (Projectile)application.getData ("Projectile");

		int x = 0;

		addColumn ("MeilenSteine", x++, "Milestone", new TemplateBasedValueFormat ());
		addColumn ("MeilenSteine", x++, "Deadline", new TemplateBasedValueFormat ());
		addColumn ("MeilenSteine", x++, "ReportDate", new TemplateBasedValueFormat ());
		addColumn ("MeilenSteine", x++, "MilestoneDate", new TemplateBasedValueFormat ());
	}

	/**
	 * Only records which projects to chart; all data loading happens later in createImage, and the
	 * method always returns true.
	 */
	public boolean evaluate (Document parameters, ChartResult result)
	{
		addColumns();

		this.parameters = parameters;
		ChartInputDataFilter chartInputDataFilter =
			new ChartInputDataFilter (application, new MTA_Filter (application),
									  application.fullname ("./config/charts/ProjectStructureChart.xml"));
		Hashtable inputData = chartInputDataFilter.getSourceData (parameters);

		CollectionDocument projects = (CollectionDocument)inputData.get ("Project");

		if (projects == null) //No external filinformation - use all
		{
			Query q = new Query ();

			q.setDocumentType ("Project");

			projects = application.performQuery (q);
		} //No external filinformation - use all

		// fetchData descends into subprojects itself, so the list is reduced to top projects here.
		Projectile p = (Projectile)application.getData ("Projectile");
		projects = p.getTopProjects (projects);

		for (int i=0; i<projects.getDocumentCount(); i++)
		{
			// Row i of column 0 gets the link text of project i; createImage reads these cells
			// back as DocumentLink strings.
			spreadSheet.set (0, i, new Cell (projects.getDocumentLink (i).toString()));
		}

		return true;
	}

	/**
	 * createImage has to run before addWorksheet, because fetchData is what fills the
	 * "MeilenSteine" worksheet that is printed below the image.
	 */
	public void format (DocumentWriter writer)
	{
		spreadSheet.selectWorksheet ("default");

		Text caption = new Text (getTitle ());
		caption.setBold (true);
		writer.add (caption);
		writer.add (new DocumentWriter.Space ()); //The chart

		// This local shadows the field; createImage copies it into the field for drawDiagram.
		String filename = ChartUtils.getDefaultImageFileName (parameters); //The chart
		setImage (createImage (filename));

		writer.add (new Image (filename));

		ChartUtils.addWorksheet (this, writer, null, "MeilenSteine");

		ChartUtils.addDefaultParameterInfo (this, writer);
	}

	public File createImage (String filename)
	{
		// With Width 800 the plot is 600 pixels, and drawDiagram makes a 710 by 710 image.
		int width = parameters.intValue ("Width") * 3 / 4; //nutzbare Breite für Meilensteindiagramm

		int rowHeight = 2 * parameters.intValue ("LineHeight");
		int lineHeight = parameters.intValue ("LineHeight");

		SpreadSheet s = spreadSheet;

		// Fresh vectors are needed so that calling createImage again does not add the same
		// milestones twice.
		milestoneEntryVector = new Vector ();
		milestoneDeadlinesVector = new Vector ();
		symbolsVector = makeSymbols ();

		this.filename = filename;

		boolean haveData = false;

		this.width = width;

		// Rows run from 0 through getMaxY inclusive; empty cells are skipped, malformed links are
		// ignored without a message, and load errors are reported before the row is skipped.
		for (int y=0; y<=s.getMaxY(); y++)
		{
			try
			{
				Cell c = s.get (0, y);

				if (c != null)
				{
					String link = c.getString ();
					DocumentLink dl = new DocumentLink (link);
					Document project = null;

					try
					{
						project = application.getDocument (dl);
					}
					catch (AccessException e)
					{
						application.handleException (e);

						continue;
					}
					catch (DatastoreException e)
					{
						application.handleException (e);

						continue;
					}

					if (fetchData (project))
					{
						haveData = true;
					}
				}
			}
			catch (MalformedDocumentLinkException e)
			{
			}
		}

		// Without any milestone, a short image of width by 3 × LineHeight shows only a caption;
		// with LineHeight 12 it is 36 pixels high and the text baseline is at 24.
		if (haveData)
		{
			drawDiagram (lineHeight);
		}
		else
		{
			ImageMaker im = new ImageMaker ();

			im.createImage (width, 3 * lineHeight, filename);

			im.setColor (Color.black);
			im.drawString (application.getCaption ("Chart", "NoImageData"), 0, 2 * lineHeight);

			try
			{
				im.save ();
			}
			catch (IOException e)
			{
				application.log (e);
			}
		}

		// The File is returned even if saving failed, because the IOException is only logged.
		return new File (filename);
	}

	/**
	 * Returns true if at least one milestone of this project or any subproject could be loaded.
	 * Every write switches to "MeilenSteine" and back to "default", so callers always find the
	 * default worksheet selected.
	 */
	public boolean fetchData (Document project)
	{
		boolean thereIsData = false;

		Collection milestones = project.collectionValue ("Milestones");

		spreadSheet.selectWorksheet ("MeilenSteine");

		generateColumnHeaders ();

		// New rows start after the last used row, so each project's rows, subprojects included,
		// are appended below the previous ones.
		int spreadRow = spreadSheet.getMaxY() + 1; //current row in spreadsheet
		spreadSheet.selectWorksheet ("default");

		String milestoneNumber = "-";
		String deadlineName = "-";
		String reportDate = "-";
		String milestoneDate = "-";

		for (int i=0; i<milestones.size(); i++)
		{
			DocumentLink milestoneLink = milestones.get (i).documentLinkValue ();
			Document milestone = null;

			try
			{
				milestone = application.getDocument (milestoneLink);
			}
			catch (AccessException e)
			{
				application.handleException (e);
				continue;
			}
			catch (DatastoreException e)
			{
				application.handleException (e);
				continue;
			}

			// A milestone counts as data even when it has no deadlines.
			thereIsData = true;

			String milestoneName = milestone.stringValue ("Milestone");

			// The spreadsheet column shows this raw Number, while the chart label uses
			// milestoneName built below.
			milestoneNumber = milestone.stringValue ("Number");

			// The label prefers Number over the Milestone text, then appends the description, so
			// Number "M3" with description "Release" gives "M3 / Release".
			if ((milestone.hasValue ("Number")) && (! milestone.getValue("Number").isNull()))
			{
				milestoneName = milestone.stringValue ("Number");
			}

			if (! milestone.getValue("Description").isNull())
			{
				milestoneName = milestoneName + " / " + milestone.stringValue ("Description");
			}

			DateTime msDateTime = milestone.dateTimeValue ("Date");
			DateTime createdDateTime = milestone.dateTimeValue ("DefinitionDate");

			// compare returns 1 when startDate is later, so the date moves earlier; the four
			// checks widen the range to cover both dates.
			if ((startDate == null) || (startDate.compare (msDateTime) == 1))
				startDate = msDateTime;

			if ((startDate == null) || (startDate.compare (createdDateTime) == 1))
				startDate = createdDateTime;

			if ((endDate == null) || (endDate.compare (msDateTime) == -1))
				endDate = msDateTime;

			if ((endDate == null) || (endDate.compare (createdDateTime) == -1))
				endDate = createdDateTime;

			// The chart places this entry at x = creation date and y = milestone date.
			MilestoneEntry milestoneEntry = new MilestoneEntry (milestoneName, msDateTime, createdDateTime);
			milestoneEntryVector.addElement (milestoneEntry);

			// An empty list is still added for a milestone without deadlines, which keeps the two
			// parallel vectors aligned by index.
			Vector deadlineVector = new Vector ();
			Collection deadlines = milestone.collectionValue ("Deadlines");

			spreadSheet.selectWorksheet ("MeilenSteine");

			if (deadlines.size() > 0)
			{
				for (int j=0; j<deadlines.size (); j++)
				{
					DocumentLink deadlineLink = deadlines.get (j).documentLinkValue ();
					Document deadline = null;

					try
					{
						deadline = application.getDocument (deadlineLink);
					}
					catch (AccessException e)
					{
						application.handleException (e);
						continue;
					}
					catch (DatastoreException e)
					{
						application.handleException (e);
						continue;
					}

					deadlineName = deadline.stringValue ("Deadline");
					reportDate = deadline.dateValue ("ReportDate").getDateString ();
					milestoneDate = deadline.dateValue ("MilestoneDate").getDateString ();

					spreadSheet.selectWorksheet ("MeilenSteine");

					// Only the first deadline row carries the milestone number, so one milestone
					// visibly spans its block of rows.
					if (j == 0) //ms only in first row
					{
						setFieldValue ("Milestone", spreadRow, milestoneNumber);
					}
					else //only empty cell
					{
						setFieldValue ("Milestone", spreadRow, " ");
					}

					//set other values in any case
					setFieldValue ("Deadline", spreadRow, deadlineName);
					setFieldValue ("ReportDate", spreadRow, reportDate);
					setFieldValue ("MilestoneDate", spreadRow, milestoneDate);

					spreadSheet.selectWorksheet ("default");

					spreadRow++;

					// Each deadline becomes a point at x = report date, y = the milestone date
					// planned at that report.
					deadlineVector.addElement (new DeadlineEntry (deadline.dateTimeValue ("ReportDate"),
																  deadline.dateTimeValue ("MilestoneDate")));

					if ((startDate == null) || (startDate.compare (deadline.dateTimeValue ("ReportDate")) == 1))
						startDate = deadline.dateTimeValue ("ReportDate");

					if ((startDate == null) || (startDate.compare (deadline.dateTimeValue ("MilestoneDate")) == 1))
						startDate = deadline.dateTimeValue ("MilestoneDate");

					if ((endDate == null) || (endDate.compare (deadline.dateTimeValue ("ReportDate")) == -1))
						endDate = deadline.dateTimeValue ("ReportDate");

					if ((endDate == null) || (endDate.compare (deadline.dateTimeValue ("MilestoneDate")) == -1))
						endDate = deadline.dateTimeValue ("MilestoneDate");
				} //for all deadlines
			}
			else //No deadlines - at least one row for the milestone value itself
			{
				// One row still appears, using DefinitionDate as report date and Date as milestone
				// date; the Deadline column stays unset.
				reportDate = milestone.dateValue ("DefinitionDate").getDateString ();
				milestoneDate = milestone.dateValue ("Date").getDateString ();

				setFieldValue ("Milestone", spreadRow, milestoneNumber);
				setFieldValue ("ReportDate", spreadRow, reportDate);
				setFieldValue ("MilestoneDate", spreadRow, milestoneDate);

				spreadRow++;
			}

			spreadSheet.selectWorksheet ("default");

			milestoneDeadlinesVector.addElement (deadlineVector);
		} //for all milestones

		Projectile p = (Projectile)application.getData ("Projectile");
		Project pUtil = p.createProject (project);

		// Subproject milestones are appended after this project's own, with the same recursion and
		// the same shared date range.
		CollectionDocument subprojects = pUtil.getSubprojects (true);

		for (int i=0; i<subprojects.getDocumentCount (); i++)
		{
			Document subproject = subprojects.getDocument (i);

			if (fetchData (subproject)) //data found in sub project?
			{
				thereIsData = true;
			}
		}

		return thereIsData;
	}

	/**
	 * Report or creation time grows to the right along x, while y is inverted with y = width −
	 * timeToPixel(date) + MIN_XY, so later milestone dates sit higher. A point lies on the
	 * diagonal exactly when both of its dates map to the same pixel.
	 */
	public void drawDiagram (int fontHeight)
	{
		imageMaker.createImage (width + MARGIN, width + MARGIN, filename);
		imageMaker.setColor (Color.white);
		imageMaker.fillRect (0,0, width + MARGIN, width + MARGIN);

		Color backGround = new Color (0xE6, 0xE6, 0xE6);

		// The shaded triangle covers the points where the report date is no later than the
		// milestone date.
		int[] xGon = new int[3];
		int[] yGon = new int[3];
		int intGon = 3;

		xGon[0] = MIN_XY;
		xGon[1] = width;
		xGon[2] = MIN_XY;

		yGon[0] = MIN_XY;
		yGon[1] = MIN_XY;
		yGon [2] = width;

		imageMaker.setColor (backGround);
		imageMaker.fillPolygon (xGon, yGon, intGon);

		imageMaker.setColor (Color.black);

		//x-Achse
		imageMaker.drawLine (MIN_XY,MIN_XY,width,MIN_XY);

		//y-Achse
		imageMaker.drawLine (MIN_XY,MIN_XY,MIN_XY,width);

		//diagonale Achse
		imageMaker.drawLine (MIN_XY,width,width,MIN_XY);

		//Verdicker für x-Achse

		imageMaker.drawLine (MIN_XY,MIN_XY-1,width,MIN_XY-1);

		//Verdicker für y-Achse

		imageMaker.drawLine (MIN_XY-1,MIN_XY,MIN_XY-1,width);

		//Verdicker für diagonale Achse
		imageMaker.drawLine (MIN_XY-1,width,width,MIN_XY-1);

		imageMaker.setColor (Color.black);
		imageMaker.drawString (formatDDMM (startDate), 18, MIN_XY-15);


		//x-Achse
		imageMaker.drawString (application.getCaption ("Chart", "X_AXIS") + " - >", width, 10);

		// Grid lines start at the 1st of the month after startDate; a start on the 17th gives a
		// first line on the 1st of the next month.
		DateTime firstOfMonth = new DateTime (startDate.getTime());

		firstOfMonth.add (GregorianCalendar.MONTH, 1);
		firstOfMonth.set (GregorianCalendar.DAY_OF_MONTH, 1);

		int yearStart = firstOfMonth.get (GregorianCalendar.YEAR);

		while (firstOfMonth.compare (endDate) < 0)
		{
			imageMaker.setColor (Color.gray);
			int crossPoint = timeToPixel (firstOfMonth);

			// The vertical line runs down to the diagonal and the horizontal one runs across to
			// it, so each month forms an L that meets on the diagonal.
			imageMaker.drawLine (crossPoint, MIN_XY, crossPoint, width - crossPoint + MIN_XY);
			imageMaker.drawLine (MIN_XY, width - crossPoint + MIN_XY, crossPoint, width - crossPoint + MIN_XY);

			//Verdicker erste Linie

			imageMaker.drawLine (crossPoint - 1, MIN_XY, crossPoint - 1, width - crossPoint + MIN_XY);
			imageMaker.drawLine (MIN_XY, width - crossPoint + MIN_XY - 1, crossPoint, width - crossPoint + MIN_XY - 1);

			imageMaker.setColor (Color.black);

			int yearNow = firstOfMonth.get (GregorianCalendar.YEAR);

			// The year is added only when the month's year is greater than that of the previous
			// grid line, which in practice means at January.
			if (yearNow > yearStart)
			{
				imageMaker.drawString (formatDDMMYYYY (firstOfMonth), crossPoint - 15, MIN_XY-15);
			}
			else
			{
				imageMaker.drawString (formatDDMM (firstOfMonth), crossPoint - 15, MIN_XY-15);
			}

			yearStart = yearNow;

			// The matching label on the left side shows day and month only.
			imageMaker.drawString (formatDDMM (firstOfMonth), 0, width - crossPoint + MIN_XY + 5);

			firstOfMonth.add (GregorianCalendar.MONTH, 1);
			firstOfMonth.set (GregorianCalendar.DAY_OF_MONTH, 1);
		}

		imageMaker.setColor (Color.black);
		// The y position width is where startDate maps to on the inverted axis.
		imageMaker.drawString (formatDDMM (startDate), 0, width);

		imageMaker.drawString ("^", 0, width + 30);
		imageMaker.drawString ("|", 0, width + 40);

		imageMaker.drawString (application.getCaption ("Chart", "Y_AXIS"), 0, width + 60);

		// Each milestone gets its symbol at its creation point, then a line through its deadline
		// points in list order, all with that milestone's symbol and colour.
		for (int milestoneIndex=0; milestoneIndex < milestoneEntryVector.size(); milestoneIndex++)
		{
			MilestoneEntry currentMilestone = (MilestoneEntry)milestoneEntryVector.elementAt (milestoneIndex);
			Vector currentDeadlineVector = (Vector)milestoneDeadlinesVector.elementAt (milestoneIndex);

			int xCoordinateMS = timeToPixel (currentMilestone.creationDate);
			int yCoordinateMS = width - timeToPixel (currentMilestone.milestoneDate) + MIN_XY; //plus MIN_XY because of the other cordinate system

			putMilestone (milestoneIndex, xCoordinateMS - ALIGN, yCoordinateMS - ALIGN); //coordinates calculated for upper left corner

			int xDLCoordinateStart = xCoordinateMS;
			int yDLCoordinateStart = yCoordinateMS;

			for (int deadlineIndex=0; deadlineIndex < currentDeadlineVector.size (); deadlineIndex++)
			{
				DeadlineEntry currentDeadline =
					(DeadlineEntry)currentDeadlineVector.elementAt (deadlineIndex);

				int xDLCoordinateEnd = timeToPixel (currentDeadline.reportDate);
				int yDLCoordinateEnd = width - timeToPixel (currentDeadline.milestoneDate) + MIN_XY; //plus MIN_XY because of the other cordinate system

				putMilestone (milestoneIndex, xDLCoordinateEnd - ALIGN, yDLCoordinateEnd - ALIGN);

				imageMaker.drawLine (xDLCoordinateStart, yDLCoordinateStart,
									 xDLCoordinateEnd, yDLCoordinateEnd);

				// A second line drawn one pixel lower makes the first one thicker.
				imageMaker.drawLine (xDLCoordinateStart, yDLCoordinateStart + 1,
									 xDLCoordinateEnd, yDLCoordinateEnd + 1); //Verdicker der Linie

				// The next segment starts where this one ended, so the deadlines form a single
				// path.
				xDLCoordinateStart = xDLCoordinateEnd;
				yDLCoordinateStart = yDLCoordinateEnd;
			}
		}

		putLegend (fontHeight);

		if (filename != null)
		{
			try
			{
				imageMaker.save ();
			}
			catch (IOException e)
			{
				application.log (e);
			}
		}
	}

	/**
	 * Legend rows start at x 200 and y width − 50 and are spaced fontHeight + 10 apart; with width
	 * 600 and fontHeight 12 the third row lies at y 594, below the diagonal and outside the shaded
	 * area.
	 */
	void putLegend (int fontHeight)
	{
		//put a legend to the canvas
		int fontSize = fontHeight;
		int fontMargin = 10; //between entries
		int xStart = 200;
		int yStart = this.width - 50;

		imageMaker.setColor (Color.black);
		imageMaker.drawString (application.getCaption ("Chart", "MILESTONE_DATES"), xStart, yStart - 35);

		for (int milestoneIndex=0; milestoneIndex < milestoneEntryVector.size(); milestoneIndex++)
		{
			MilestoneEntry currentMilestone =
				(MilestoneEntry)milestoneEntryVector.elementAt (milestoneIndex);

			String name = currentMilestone.milestoneName;
			DateTime date = currentMilestone.milestoneDate;
			String formDate = formatDDMMYYYY (date); //only DD.MM.YYYY
			int yNow = yStart + (fontSize + fontMargin) * milestoneIndex;

			//put milestone symbol
			putMilestone (milestoneIndex, xStart, yNow - fontMargin);

			//put milestone date
			imageMaker.drawString (name + ": " + formDate, xStart + 20, yNow);
		}
	}

	/**
	 * The shape comes from index % 6, so index 7 uses triple 1 (elements 3 to 5), while the colour
	 * is looked up with the full index.
	 */
	void putMilestone (int index, int xCoordiante, int yCoordiante)
	{
		//Draws a milestone symbol with upper left corner given by (xCoordinate,yCoordinate)
		//in the color niceColors.getColor (index)

		int nPoints = ((Integer)symbolsVector.elementAt (index%6 * 3 + 2)).intValue ();

		int[] xArr = new int[nPoints];
		int[] yArr = new int[nPoints];

		Integer[] xIntegerArr = (Integer[])symbolsVector.elementAt (index%6 * 3);
		Integer[] yIntegerArr = (Integer[])symbolsVector.elementAt (index%6 * 3 + 1);

		for (int j=0; j<nPoints; j++)
		{
			// The symbol offsets are relative to a 10 by 10 box anchored at the given corner.
			xArr[j] = xIntegerArr[j].intValue () + xCoordiante;
			yArr[j] = yIntegerArr[j].intValue () + yCoordiante;
		}

		imageMaker.setColor (niceColors.getColor (index));

		imageMaker.fillPolygon (xArr, yArr, nPoints);
	}

	/**
	 * This is a linear mapping: with width 600 and a 100-day range, a date 50 days after the start
	 * gives 40 + 560 × 0.5 = 320. A zero range maps every date to MIN_XY, and dates outside the
	 * range are not clipped.
	 */
	protected int timeToPixel (DateTime date)
	{ //Zeit in Pixel umrechnen
		long totalTimeSpan = endDate.getTime().getTime () - startDate.getTime ().getTime ();

		long dateTimeSpan = date.getTime ().getTime () - startDate.getTime ().getTime ();

		double pixelPerMSec = 0.0;

		if (totalTimeSpan != 0)
		{
		pixelPerMSec = (double)(width - MIN_XY) / (double)totalTimeSpan;
		}

		// The product is rounded with zero decimal places before being cast to a pixel.
		int result = MIN_XY + (int)Value.round (pixelPerMSec * dateTimeSpan, 0);

		return result;
	}

	/**
	 * Takes the font name from the system property DefaultGraphicsFont, or "Dialog" if it is not
	 * set. It then lowers the size one step at a time until the metrics height fits fontHeight,
	 * and returns null if even size 1 is too tall.
	 */
	protected FontMetrics createFontForHeight (int fontHeight)
	{
		String fontName = System.getProperty ("DefaultGraphicsFont");

		if (fontName == null)
		{
			fontName = "Dialog";
		}

		Font f = new Font (fontName, Font.PLAIN, fontHeight);
		int size = fontHeight;
		boolean found = false;

		while (size > 0)
		{
			FontMetrics m = Toolkit.getDefaultToolkit().getFontMetrics (f);

			if (m.getHeight() <= fontHeight)
			{
				return m;
			}

			size--;

			f = new Font (f.getName(), Font.PLAIN, size);
		} //while looking for font

		return null;
	}

	/**
	 * Each of the six symbols fits in a 10 by 10 box, and the adds must keep the order x, y, count
	 * per symbol for putMilestone's stride of 3.
	 */
	protected Vector makeSymbols ()
	{ //creates a Vector including x- and y-coordinates as well as point counter
		Vector symbols = new Vector ();

		Integer[] xWerte = new Integer[4];
		Integer[] yWerte = new Integer[4];
		Integer nPoints = new Integer (4);

		//Quadrat
		xWerte[0] = new Integer (0);
		xWerte[1] = new Integer (10);
		xWerte[2] = new Integer (10);
		xWerte[3] = new Integer (0);

		yWerte[0] = new Integer (0);
		yWerte[1] = new Integer (0);
		yWerte[2] = new Integer (10);
		yWerte[3] = new Integer (10);

		symbols.addElement (xWerte);
		symbols.addElement (yWerte);
		symbols.addElement (nPoints);

		//andersherum stehende Raute
		xWerte = new Integer[4];
		yWerte = new Integer[4];

		xWerte[0] = new Integer (5);
		xWerte[1] = new Integer (10);
		xWerte[2] = new Integer (5);
		xWerte[3] = new Integer (0);

		yWerte[0] = new Integer (0);
		yWerte[1] = new Integer (5);
		yWerte[2] = new Integer (10);
		yWerte[3] = new Integer (5);

		symbols.addElement (xWerte);
		symbols.addElement (yWerte);
		symbols.addElement (nPoints);

		// The first two symbols share the same count object of 4; the four triangles that follow
		// use 3.
		nPoints = new Integer (3); //other symbols are 3 gons

		//gleichschenkliges Dreieck
		xWerte = new Integer[3];
		yWerte = new Integer[3];

		xWerte[0] = new Integer (5);
		xWerte[1] = new Integer (10);
		xWerte[2] = new Integer (0);

		yWerte[0] = new Integer (0);
		yWerte[1] = new Integer (10);
		yWerte[2] = new Integer (10);

		symbols.addElement (xWerte);
		symbols.addElement (yWerte);
		symbols.addElement (nPoints);

		//Dreieck mit Spitze unten (Pfeil nach unten)

		xWerte = new Integer[3];
		yWerte = new Integer[3];

		xWerte[0] = new Integer (0);
		xWerte[1] = new Integer (10);
		xWerte[2] = new Integer (5);

		yWerte[0] = new Integer (0);
		yWerte[1] = new Integer (0);
		yWerte[2] = new Integer (10);

		symbols.addElement (xWerte);
		symbols.addElement (yWerte);
		symbols.addElement (nPoints);

		//Dreieck mit Spitze links (Pfeil nach links)

		xWerte = new Integer[3];
		yWerte = new Integer[3];

		xWerte[0] = new Integer (0);
		xWerte[1] = new Integer (10);
		xWerte[2] = new Integer (10);

		yWerte[0] = new Integer (5);
		yWerte[1] = new Integer (0);
		yWerte[2] = new Integer (10);

		symbols.addElement (xWerte);
		symbols.addElement (yWerte);
		symbols.addElement (nPoints);

		//Dreieck mit Spitze rechts (Pfeil nach rechts)

		xWerte = new Integer[3];
		yWerte = new Integer[3];

		xWerte[0] = new Integer (0);
		xWerte[1] = new Integer (10);
		xWerte[2] = new Integer (0);

		yWerte[0] = new Integer (0);
		yWerte[1] = new Integer (5);
		yWerte[2] = new Integer (10);

		symbols.addElement (xWerte);
		symbols.addElement (yWerte);
		symbols.addElement (nPoints);

		return symbols;
	}

	/**
	 * MONTH is zero-based, hence the +1: day 5 in month index 2 becomes "05.03.".
	 */
	protected String formatDDMM (DateTime date)
	{
		String result = "";

		int day = date.get (GregorianCalendar.DAY_OF_MONTH);
		int month = date.get (GregorianCalendar.MONTH);

		result = StringUtils.writeDigits (day, 2) + "." +
				 StringUtils.writeDigits (month + 1, 2) + ".";

		return result;
	}

	/**
	 * Same as formatDDMM, with the year appended as four digits.
	 */
	protected String formatDDMMYYYY (DateTime date)
	{
		String result = "";

		int day = date.get (GregorianCalendar.DAY_OF_MONTH);
		int month = date.get (GregorianCalendar.MONTH);
		int year = date.get (GregorianCalendar.YEAR);

		result = StringUtils.writeDigits (day, 2) + "." +
				 StringUtils.writeDigits (month + 1, 2) + "." +
				 StringUtils.writeDigits (year, 4);

		return result;
	}


	/**
	 * Inner class holding what drawDiagram and putLegend need for one milestone.
	 */
	class MilestoneEntry
	{
		public String milestoneName;
		public DateTime milestoneDate; //date of milestone
		public DateTime creationDate; //date of creation of the milestone

		MilestoneEntry (String msName, DateTime msDate, DateTime crDate)
		{
			milestoneName = msName;
			milestoneDate = msDate;
			creationDate = crDate;
		}
	}

	/**
	 * Inner class for one deadline point of a milestone, read by drawDiagram.
	 */
	class DeadlineEntry
	{
		public DateTime reportDate; //date of report
		public DateTime milestoneDate; //date of milestone

		DeadlineEntry (DateTime rpDate, DateTime msDate)
		{
			reportDate = rpDate;
			milestoneDate = msDate;
		}
	}

    /**
     * Registers this class in the ChartRegistry under the "ProjectChart" category with the
     * "PerformMTAChart" caption key.
     */
    public void registerChart ()
    {
		ChartRegistry.registerChart (
			"ProjectChart", //category
			"PerformMTAChart", //caption key
			getClass ());
    }

}
