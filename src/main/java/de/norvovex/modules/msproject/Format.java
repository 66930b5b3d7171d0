/*
 * Converts between a semicolon-style CSV export of project tasks and Records, in both directions.
 * The constructor builds the date and number formats from Config and Constants, which also map
 * each logical field key to the localized column name. parse reads each row through get, converts
 * dates, hours and shares, and merges every resource row into the job row that came before it.
 * format writes a header, then one line per record plus an extra resource line after each job,
 * using the same id offset that parse expects. The date and number formats are instance fields and
 * are reused by every call.
 */
package de.norvovex.modules.msproject;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.CSVDatastore;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;


/**
 * Parses a MS Project Microsoft Excel CSV file.
 */
public class Format implements MSProjectDefinitions {

	private MSProject msProject;
	private Config config;
	private Constants constants;

	/**
	 * Input pattern comes from config key MSProject_DateFormatFrom; parseDate falls back to the
	 * output pattern and then to dd.MM.yyyy.
	 */
	private DateFormat dateFormatIn;
	private DateFormat dateFormatOut;
	private DateFormat olderDateFormat;
	private NumberFormat numberFormat;


	public Format( MSProject msProject ) {
		this.msProject = msProject;
		config = msProject.getConfig();
		constants = msProject.getConstants();

		dateFormatIn = new SimpleDateFormat( config.getDocument().stringValue( "MSProject_DateFormatFrom" ) );
		dateFormatOut = new SimpleDateFormat( config.getDocument().stringValue( "MSProject_DateFormatTo" ) );
		olderDateFormat = new SimpleDateFormat( "dd.MM.yyyy" );

		DecimalFormatSymbols commas = new DecimalFormatSymbols();
		// The decimal separator is the first non-blank character of the "." constant, so with ","
		// the value 12.5 prints as "12,5".
		commas.setDecimalSeparator( constants.get( "." ).trim().charAt( 0 ) );
		// Prints at most two fraction digits and at least one integer digit: 0.333 becomes "0.33"
		// and 40 becomes "40".
		numberFormat = new DecimalFormat( "#####0.##", commas );
	}


	/**
	 * Reads the Excel CSV file into records.
	 */
	public Records parse( File file ) throws IOException, ParseException {
	    // The separator and quote character come from the localized constants, so the file must be
	    // written in the same locale that format uses.
	    CollectionDocument msProjects = CSVDatastore.readFile(
	    		file, 
	    		constants.get( ";" ), 
	    		constants.get( "\"" ),
	    		null,
	    		true, 
	    		false, 
	    		true
	    );
		Records records = new Records();		
		Record currentJob = null;
		for ( int i = 0; i < msProjects.getDocumentCount(); i++ ) {
			Document msProject = msProjects.getDocument( i );

			// The row number passed to get is one-based over the data rows and becomes the error
			// offset of the ParseException.
			String id = get( msProject, "Id", i+1 ).stringValue();
			String name = get( msProject, "Name", i+1 ).stringValue();
			DateTime start = parseDate( get( msProject, "Start", i+1 ).stringValue() );
			DateTime end = parseDate( get( msProject, "End", i+1 ).stringValue() );
			double work = parseHours( get( msProject, "Work", i+1 ).stringValue() );
			double trackedWork = parseHours( get( msProject, "TrackedWork", i+1 ).stringValue() );
			double remainingWork = parseHours( get( msProject, "RemainingWork", i+1 ).stringValue() );
			double duration = parseHours( get( msProject, "Duration", i+1 ).stringValue() );
			double share = parseShare( get( msProject, "Share", i+1 ).stringValue() );
			String ressourceName = get( msProject, "RessourceNames", i+1 ).stringValue();
			String ressourceKey = get( msProject, "RessourceKey", i+1 ).stringValue();
			double completion = get( msProject, "Completion", i+1 ).doubleValue();
			double timeToCompletion = parseHours( get( msProject, "TimeToCompletion", i+1 ).stringValue() );
			DateTime currentStart = parseDate( get( msProject, "CurrentStart", i+1 ).stringValue() );
			DateTime currentEnd = parseDate( get( msProject, "CurrentEnd", i+1 ).stringValue() );
			String sortIndex = get( msProject, "SortIndex", i+1 ).stringValue();
			String text1 = get( msProject, "Text1", i+1 ).stringValue();

			String constraint = null;


			// Type stays 0 unless Collective equals the localized "No"; it is then 2 for
			// milestones and 1 otherwise.
			byte type = 0;		
			if( get( msProject, "Collective", i+1 ).stringValue().equals( constants.get( "No" ) ) ) {  // Unternehmensprojekt == "No"
				if( get( msProject, "Milestone", i+1 ).stringValue().equals( constants.get( "Yes" ) ) ) {   // Meilenstein == "Yes"
					type = 2;
				}
				else {
					type = 1;
				}
			}


			// Ids from 2097152 (2 * 1024 * 1024) upward mark resource rows, and only type 1 rows
			// pass in that range; such rows of type 0 or 2 are dropped.
			if( Value.toInt( id ) < 2 * 1024 * 1024 || type == 1 ) {
				int level = get( msProject, "Level", i+1 ).intValue();
				
				Record record = new Record( 
						null,
						id, 
						type, 
						name, 
						start, 
						end, 
						work, 
						trackedWork, 
						remainingWork,
						duration, 
						share, 
						ressourceName, 
						ressourceKey, 
						level, 
						new Double( completion ), 
						new Double( timeToCompletion ), 
						null,  
						currentStart,
						currentEnd,
						sortIndex, 
						constraint, 
						text1
					);
					
				// Vorgangsverknüpfungen lesen
									
				Vector predecessors = parseMulti( msProject.stringValue( constants.get( "Predecessors" ) ) );
				record.setPredecessors( predecessors );
	
					
				// A type 1 row with a non-blank Level is a job header: it is kept as currentJob
				// but not added itself. A blank Level marks a resource row of that job.
				if( type == 1 ) { // job separator line --> only interested in the id and name
	
					if( msProject.stringValue( constants.get( "Level" ) ) != null && 
						msProject.stringValue( constants.get( "Level" ) ).trim().length() != 0 ) {
	
						currentJob = record;
					}
					else {
						// The resource id is the offset from 2097152, so row id 2097157 gives
						// resource id "5". The job's id, name, level, predecessors, duration, sort
						// index and text then replace the row's own, so each added record is one
						// job per resource.
						record.setRessourceId( "" + ( Value.toInt( record.getId() ) - 2 * 1024 * 1024 ) );
						record.setId( currentJob.getId() );
						record.setName( currentJob.getName() );
						record.setLevel( currentJob.getLevel() );
						record.setPredecessors( currentJob.getPredecessors() );
						record.setDuration( currentJob.getDuration() );
						record.setSortIndex( currentJob.getSortIndex() );
						record.setText1( currentJob.getText1() );
						
						records.add( record );
					}
				}
				else {
					records.add( record );
				}
			}
		}
		
		return records;
	}


	/**
	 * Reads the Excel CSV file into records; the session is the MSProject module's.
	 */
	public Records parse( File file, Application application ) throws IOException, ParseException {
		return parse( file );
	}


	/**
	 * Maps the logical field key to the localized column name and fails on a missing column
	 * instead of returning null, so every listed column is mandatory.
	 */
	private Value get( Document document, String field, int lineNo ) throws ParseException {
		String fieldName = constants.get( field );
		if( !document.hasValue( fieldName ) ) {
			throw new ParseException(
				msProject.getApplication().getCaption( "MSProject", "Missing value in input file" )
					+ ": '" + fieldName + "'",
				lineNo
			);
		}
		return document.getValue( fieldName );
	}


	public void format( Records records, OutputStream outputStream ) {
		// OutputStreamWriter uses the platform default charset; format flushes but does not close
		// the stream.
		format( records, new OutputStreamWriter( outputStream ) );
	}


	/**
	 * Builds the CSV output structure, using the supplied records. 
	 */
	public void format( Records records, Writer writer ) {
		PrintWriter out = new PrintWriter( writer );

		// Header and data lines must list the columns in the same order, since parse finds values
		// by header name and a shifted line would mismatch.
		String sep = constants.get( ";" );

		// header
		out.print( constants.get( "Id" ) + sep );
		out.print( constants.get( "Name" ) + sep );
		out.print( constants.get( "Start" ) + sep );
		out.print( constants.get( "End" ) + sep );
		out.print( constants.get( "Work" ) + sep );
		out.print( constants.get( "TrackedWork" ) + sep );
		out.print( constants.get( "RemainingWork" ) + sep );
		out.print( constants.get( "Duration" ) + sep );
		out.print( constants.get( "Collective" ) + sep );
		out.print( constants.get( "Milestone" ) + sep );
		out.print( constants.get( "Level" ) + sep );
		out.print( constants.get( "RessourceNames" ) + sep );
		out.print( constants.get( "Completion" ) + sep );
		out.print( constants.get( "TimeToCompletion" ) + sep );
		out.print( constants.get( "UpdatedTimeToCompletion" ) + sep );
		out.print( constants.get( "Predecessors" ) + sep );
		out.print( constants.get( "CurrentStart" ) + sep );
		out.print( constants.get( "CurrentEnd" ) + sep );
		out.print( constants.get( "SortIndex" ) + sep );
		out.print( constants.get( "Constraint" ) + sep );
		out.print( constants.get( "Text1" ) + sep );

		out.print( constants.get( "RessourceId" ) + sep );
		out.print( constants.get( "RessourceName" ) + sep );
		out.print( constants.get( "RessourceStart" ) + sep );
		out.print( constants.get( "RessourceEnd" ) + sep );
		out.print( constants.get( "RessourceWork" ) + sep );
		out.print( constants.get( "RessourceTrackedWork" ) + sep );
		out.print( constants.get( "RessourceRemainingWork" ) + sep );
		out.print( constants.get( "RessourceCurrentStart" ) + sep );
		out.print( constants.get( "RessourceCurrentEnd" ) + sep );
		out.print( constants.get( "RessourceCompletion" ) + sep );
		out.print( constants.get( "RessourceTimeToCompletion" ) + sep );
		out.print( constants.get( "RessourceUpdatedTimeToCompletion" ) );
		// the share and the resource key that parse reads back
		out.print( sep + constants.get( "Share" ) + sep + constants.get( "RessourceKey" ) );

		// config fields
		Collection exportFields = config.getDocument().collectionValue( "ExportFields" );
		for( int e = 0; e < exportFields.size(); e++ ) {
			String definition = exportFields.get( e ).stringValue();
			String columnName = definition.substring( 0, definition.indexOf( '=' ) );
			out.print( sep + columnName );
		}

		out.println( "" );
	
		// Shared by all getTotal* calls during this one format call, so totals over a job's
		// records are computed once per job id.
		Hashtable cache = new Hashtable(); // cache values for totaling of tasks
		for( int i = 0; i < records.size(); i++ ) {
			Record record = records.get( i );

			out.print( format( record.getId() ) + sep );
			out.print( format( record.getName() ) + sep );

			// Job records print totals over the records of the same job; other records print their
			// own dates and work, and a milestone's end is its start.
			if( record.isJob() ) {
				out.print( format( record.getTotalStart( cache, records ) ) + sep );
				out.print( format( record.getTotalEnd( cache, records ) ) + sep );
				out.print( formatHours( record.getTotalWork( cache, records ) ) + sep );
				out.print( formatHours( record.getTotalTrackedWork( cache, records ) ) + sep );
				out.print( formatHours( record.getTotalRemainingWork( cache, records ), 0 ) + sep );
			}
			else {
				out.print( format( record.getStart() ) + sep );
				if( record.isMilestone() ) {
					out.print( format( record.getStart() ) + sep );
				}
				else {
					out.print( format( record.getEnd() ) + sep );
				}
				out.print( formatHours( record.getWork() ) + sep );
				out.print( "" + sep ); // don't display the tracked work for ressources
				out.print( "" + sep ); // don't display the remaining work for ressources
			}

			// Duration is held in hours and shown in 8-hour days: 40 hours prints as 5 days.
			out.print( formatDays( record.getDuration() / 8 ) + sep );
			out.print( format( record.isProject() ) + sep );
			out.print( format( record.isMilestone() ) + sep );
			out.print( format( record.getLevel() ) + sep );
			out.print( format( record.getTotalRessourceNames( cache, records, msProject ) ) + sep );
			
			if( record.isJob() ) {
				// Completion figures come from the job's total record when Records has one,
				// otherwise from the record itself.
				Record totalRecord = records.getTotalRecord( record.getId() );
				if( totalRecord == null ) totalRecord = record;
				out.print( format( totalRecord.getCompletion(), 2, false ) + sep );
				out.print( format( totalRecord.getTimeToCompletion(), 2, false ) + sep );
				out.print( format( totalRecord.getUpdatedTimeToCompletion(), 2, false ) + sep );
			}
			else {
				out.print( format( record.getCompletion(), 2, false ) + sep );
				out.print( format( record.getTimeToCompletion(), 2, false ) + sep );
				out.print( format( record.getUpdatedTimeToCompletion(), 2, false ) + sep );
			}
			out.print( format( record.getPredecessors() ) + sep );
			out.print( format( record.getCurrentStart() ) + sep );
			out.print( format( record.getCurrentEnd() ) + sep );
			out.print( format( record.getSortIndex() ) + sep );
			out.print( format( record.getConstraint() ) + sep );
			out.print( format( record.getText1() ) + sep );
			
			if( record.isJob() ) {
				out.print( format( record.getRessourceId() ) + sep );
				out.print( format( record.getRessourceName() ) + sep );
				out.print( format( record.getStart() ) + sep );
				out.print( format( record.getEnd() ) + sep );
				out.print( formatHours( record.getWork() ) + sep );
				out.print( formatHours( record.getTrackedWork() ) + sep );
				out.print( formatHours( record.getRemainingWork(), 0 ) + sep );
				out.print( format( record.getCurrentStart() ) + sep );
				out.print( format( record.getCurrentEnd() ) + sep );
				out.print( format( record.getCompletion(), 2, false ) + sep );
				out.print( format( record.getTimeToCompletion(), 2, false ) + sep );
				out.print( format( record.getUpdatedTimeToCompletion(), 2, false ) );
			}
			else {
				// Eleven separators leave the twelve resource columns empty so Share and
				// RessourceKey stay under their headers.
				out.print( sep + sep + sep + sep + sep + sep + sep + sep + sep + sep + sep );
			}
			out.print( sep + format( record.getShare(), 2, false ) + sep + format( record.getRessourceKey() ) );

			//////////////////////////////////////////
			// additional config fields
			Document document = record.getOriginalDocument();
			for( int e = 0; e < exportFields.size(); e++ ) {
				String definition = exportFields.get( e ).stringValue();
				String fieldName = definition.substring( definition.indexOf( '=' ) + 1 );
				String fieldValue = null;
				try {
					Document linkedDocument = document.followLinks( fieldName, false, false, false );
					if( fieldName.indexOf( '.' ) != -1 ) {
						// After the links are followed, only the part after the first dot is
						// looked up in the linked document, so "project.customer" reads "customer"
						// there.
						fieldName = fieldName.substring( fieldName.indexOf( '.' ) + 1 );
					}
					// Values of type 7 are read as a collection and their entries are joined with
					// ", "; entries of type 8 are captioned through their document link value, and
					// others are localized.
					if( linkedDocument.getValue( fieldName ).getType() == 7 ) {
						Collection collection = linkedDocument.collectionValue( fieldName );
						for( int c = 0; c < collection.size(); c++ ) {
							Value entry = collection.get( c );
							String caption = null;
							if( entry.getType() == 8 ) {
								caption = msProject.getApplication().getCaption( entry.documentLinkValue() );
							}
							else {
								caption = linkedDocument.getLocalizedValue( fieldName, entry );
							}
							if( c == 0 ) {
								fieldValue = caption;
							}
							else {
								fieldValue = fieldValue + ", " + caption;
							}
						}
					}
					else {
						fieldValue = linkedDocument.getLocalizedValue( fieldName );
					}
				}
				catch( AccessException ex ) {
					// Access and missing-data errors are logged and any other exception is
					// ignored; fieldValue then stays null and the column is written as an empty
					// quoted string.
					msProject.getApplication().log( ex );
   				}
				catch( DataNotFoundException ex ) {
					msProject.getApplication().log( ex );
   				}
				catch( Exception ex ) {};

				out.print( sep + format( fieldValue ) );
			}
			out.println( "" );
			// parse relies on this order: the job's own line, which has a level, must come first
			// so that this resource line, which has none, copies from it.
			if( record.isJob() ) {
				// The job's resource row, as MS Project writes it and parse reads it back: the id
				// 2097152 plus the resource id, no level, the resource in the resource names.
				out.print( format( "" + ( 2 * 1024 * 1024 + Value.toInt( record.getRessourceId() ) ) ) + sep + format( record.getName() ) + sep
					+ format( record.getStart() ) + sep + format( record.getEnd() ) + sep + formatHours( record.getWork() ) + sep
					+ formatHours( record.getTrackedWork() ) + sep + formatHours( record.getRemainingWork(), 0 ) + sep + sep
					+ format( false ) + sep + format( false ) + sep + sep + format( record.getRessourceName() ) + sep
					+ format( record.getCompletion(), 2, false ) + sep + format( record.getTimeToCompletion(), 2, false ) + sep
					+ format( record.getUpdatedTimeToCompletion(), 2, false ) + sep + sep + format( record.getCurrentStart() ) + sep
					+ format( record.getCurrentEnd() ) + sep + sep + sep + sep + sep + sep + sep + sep + sep + sep + sep + sep + sep + sep + sep + sep
					+ format( record.getShare(), 2, false ) + sep + format( record.getRessourceKey() ) );
				// Export columns are left empty on the resource line, one separator each, so the
				// line has as many fields as the header.
				for( int e = 0; e < exportFields.size(); e++ ) out.print( sep );
				out.println( "" );
			}
		}
		out.flush();
	}


	/**
	 * Formats a String for usage in an Excel CSV file.
	 */
	private String format( String value ) {
		// Null becomes a quoted empty string, so text columns are never bare.
		if( value == null ) {
			value = "";
		}

		// remove linebreaks
		return "\"" + StringUtils.change( "\r", "", StringUtils.change( "\n", " ", value ) ) + "\"";
	}


	/**
	 * Formats an integer value.
	 */
	private String format( int value ) {
		return "" + value;
	}


	/**
	 * Formats a date value.
	 */
	private String format( DateTime date ) {
		if( date == null ) {
			return "";
		}

		// The time of day is zeroed before formatting, so only the calendar day reaches the
		// output.
		date.set( Calendar.HOUR_OF_DAY, 0 );
		date.set( Calendar.MINUTE, 0 );
		date.set( Calendar.SECOND, 0 );
		date.set( Calendar.MILLISECOND, 0 );
		return dateFormatOut.format( date.getTime() );
	}


	/**
	 * Formats a boolean value.
	 */
	private String format( boolean value ) {
		// Writes the same localized Yes and No strings that parse compares Collective and
		// Milestone against.
		if( value ) {
			return constants.get( "Yes" );
		}
		else {
			return constants.get( "No" );
		}
	}


	/**
	 * Formats a Double value.
	 */
	private String format( Double value, int round, boolean autoZeroNegative ) {
		if( value == null ) {
			return "";
		}

		double d = value.doubleValue();
		// Every call here passes false, so negative values are written as 0.
		if( !autoZeroNegative && d < 0 ) {
			d = 0;
		}
		// Always printed with a precision of 2.
		return StringUtils.printPrecision( d, 2 );
	}


	/**
	 * Formats work times.
	 */
	private String formatHours( double hours ) {
		return numberFormat.format(hours) + " " + constants.get( "Hours" );
	}
	private String formatHours( double hours, double min ) {
		// Clamps negative work to zero: -3 prints as "0" followed by the Hours constant.
		if( hours < 0 ) return formatHours( 0 );
		else return formatHours( hours );
	}


	/**
	 * Formats duration times.
	 */
	private String formatDays( double days ) {
		return numberFormat.format( days ) + " " + constants.get( "Days" );
	}


	/**
	 * Formats a Vector of elements (Strings).
	 */
	private String format( Vector multi ) {
		if( multi == null ) {
			return "";
		}

		String result = "";
		String sep = "";
		// The separator is set only after the first element, so ["1", "4"] becomes "1" + separator
		// + "4", wrapped in one pair of quotes.
		for( int i = 0; i < multi.size(); i++ ) {
			String value = (String) multi.get( i );
			result = result + sep + value;
			sep = config.getMultiValueSeparator();
		}
		return "\"" + result + "\"";
	}


	/**
	 * Parses a time string.
	 */
	private double parseHours( String duration ) {
		if( duration == null || duration.trim().length() == 0 ) {
			return 0;
		}

		// Units are found anywhere in the text before it is cut at the first space; only the
		// number before that space is then parsed.
		boolean isDays  = duration.indexOf( constants.get( "Day" ) ) != -1
		                  || duration.indexOf( constants.get( "Days" ) ) != -1;
		boolean isWeeks = duration.indexOf( constants.get( "Week" ) ) != -1
		                  || duration.indexOf( constants.get( "Weeks" ) ) != -1;
		boolean isHours = duration.indexOf( constants.get( "Hours" ) ) != -1;
		if( duration.indexOf( " " ) != -1 ) {
			duration = duration.substring( 0, duration.indexOf( " " ) );
		}
		duration = duration.trim();
		double hours = Value.toDouble( duration );
		// Days count 8 hours and weeks 40, so "2" plus the Days constant gives 16 hours. Without a
		// unit, or with Hours, the number is taken as hours.
		if( isDays ) {
			hours *= 8;
		}
		if( isWeeks ) {
			hours *= 5 * 8;
		}

		return hours;
	}


	/**
	 * Parses a share in percent.
	 */
	private double parseShare( String share ) {
		if( share == null || share.trim().length() == 0 ) {
			return 0;
		}

		// The result stays in percent: "50%" gives 50.0, not 0.5.
		share = share.trim();
		if( share.endsWith( "%" ) ) {
			share = share.substring( 0, share.length() - 1 );
		}

		double dshare = Value.toDouble( share );
		return dshare;
	}


	/**
	 * Tries the input pattern, then the output pattern, then dd.MM.yyyy, and returns the first
	 * success. Any exception, including one for null text, moves on to the next pattern, and null
	 * is returned when none matches.
	 */
	private DateTime parseDate( String text ) {
		DateTime result = null;
		try {
			result = new DateTime( dateFormatIn.parse( text ) );
		}
		catch( Exception ex ) {};
		if( result != null ) return result;
		try {
			result = new DateTime( dateFormatOut.parse( text ) );
		}
		catch( Exception ex ) {};
		if( result != null ) return result;
		try {
			result = new DateTime( olderDateFormat.parse( text ) );
		}
		catch( Exception ex ) {};
		return result;
	}


	/**
	 * Parses a multi value string, split by the configured separator, into a vector.
	 */
	private Vector parseMulti( String text ) {
		if( text == null ) {
			return null;
		}

		// StringTokenizer treats each character of the separator as a delimiter and skips empty
		// tokens, so "1;;2" with ";" gives ["1", "2"].
		StringTokenizer tokenizer = new StringTokenizer( text, config.getMultiValueSeparator() );
		// Empty text, or text made only of separators, returns null rather than an empty vector.
		if( tokenizer.countTokens() == 0 ) {
			return null;
		}

		Vector result = new Vector();
		while( tokenizer.hasMoreTokens() ) {
			result.add( tokenizer.nextToken() );
		}

		return result;
	}


}/*Format*/
