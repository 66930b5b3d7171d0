/*
 * Base class for importers of line-based files from the import directory. For each file, start
 * asks parse to turn every line into a record through the subclass's parseLine, passes all records
 * to doImport and then moves the file to the archive directory. parse reports an unreadable file
 * through the readError field, which start checks immediately afterwards, so that field is
 * per-file state shared by the two calls. A file whose name already exists in the archive counts
 * as imported before and is deleted instead of read.
 */
package de.norvovex.modules.aareonSapCo2;

import com.infodesire.v20.util.FileUtils;

import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.EntityFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractImporter {
	
	/**
	 * Shared by all subclasses through a static field for eight-digit year-month-day dates.
	 */
	protected static final DateFormat dateFormat = new SimpleDateFormat( "yyyyMMdd" );
	
	protected EntityFactory entityFactory;
	
	protected EntityFinder entityFinder;
	
	protected AareonSapCo2Config config;
	
	private Logger logger;
	
	/**
	 * Reset by parse for each file and read by start right after parse returns.
	 */
	private boolean readError;
	
	public AbstractImporter( AareonSapCo2Config config ) {
		
		this.config = config;
		
	}
	
	public void start() {

		File[] files = getImportFiles();
		for( int i = 0; i < files.length; i++ ) {
			List records = parse( files[ i ] );
			// Lines that fail to parse do not set this flag, so the file is still imported with
			// its remaining records.
			if( readError ) {
				continue;
			}
			doImport( records, files[ i ] );
			
			// Archived once doImport returns, whatever happened to individual records; an
			// exception from doImport would leave this file in place and stop the loop for all
			// later files.
			archiveFile( files[ i ] );
		}
		
	}
	
	protected File[] getImportFiles() {
		
		// Each name the pattern matches is resolved against both the import directory and the
		// archive directory.
		String fileName = config.getImportDir() + "/" + getFilePrefix() + "*";
		String[] fileNames = FileUtils.dir( fileName );
		
		List result = new ArrayList();
		for( int i = 0; i < fileNames.length; i++ ) {
			File file = new File( config.getImportDir() + "/" + fileNames[ i ] );
			File archiveFile = new File( config.getArchiveDir() + "/" + fileNames[ i ] );
			// A file whose name is already in the archive is deleted from the import directory
			// instead of being read again.
			if( ! archiveFile.exists() ) {
				result.add( file );
			}
			else {
				file.delete();
			}
		}
		
		return (File[])result.toArray( new File[ result.size() ] );
		
	}
	
	protected List parse( File file ) {

		logger.debug( "Reading file: " + file );
		readError = false;
		
		List result = new ArrayList();
		
		try {
			
			BufferedReader in = new BufferedReader( new FileReader( file ) );
			try {
				String line = in.readLine();
				while( line != null ) {

					try {

						// A line that fails to parse is logged and dropped, and reading carries on
						// with the next line.
						ImportRecord record = parseLine( line );
						result.add( record );
						
					}
					catch( ParseException ex ) {
						logger.error( ex.getMessage(), ex );
						logger.error( ex.getMessage(), ex );
						
					}
					
					line = in.readLine();
					
				}
			}
			finally {
				// Closed in finally so the reader is released even when a read fails partway
				// through the file.
				in.close();
			}
			
		}
		catch( IOException ex ) {
			// The file is marked as failed, so start neither imports nor archives it and it is
			// read again on the next start.
			readError = true;
			logger.error( "Error reading from input file '" + file + "'", ex );
		}
		
		logger.debug( "Found: " + result.size() + " data record(s)" );

		return result;
		
	}
	
	protected abstract ImportRecord parseLine( String line ) throws ParseException;
	
	protected abstract void doImport( List records, File sourceFile );
	
	/**
	 * Appends one line per call to importerrors in the import directory and creates that file if
	 * needed; a write failure is only logged.
	 */
	protected void addImportError( String line ) {
		
		try {
			PrintWriter out = new PrintWriter( new FileWriter( config.getImportDir() + "/importerrors", true ) );
			out.println( line );
			out.close();
		}
		catch( IOException ex ) {
			logger.error( "Error logging error into file '" + config.getImportDir() + "/importerrors'" );
		}
		
	}
	
	public EntityFactory getEntityFactory() {
	
		return entityFactory;
		
	}

	public void setEntityFactory( EntityFactory entityFactory ) {
	
		this.entityFactory = entityFactory;
		
	}

	public EntityFinder getEntityFinder() {
		return entityFinder;
	}
	
	public void setEntityFinder( EntityFinder entityFinder ) {
		this.entityFinder = entityFinder;
	}
	
	/**
	 * Gets the logger.
	 * @return Returns a Logger
	 */
	public Logger getLogger() {
		return logger;
	}
	
	/**
	 * Sets the logger.
	 * @param logger The logger to set
	 */
	public void setLogger( Logger logger ) {
		this.logger = logger;
	}
	
	public abstract String getFilePrefix();
	
	private void archiveFile( File file ) {
		
		try {
			
			// Keeps the file name, which lets getImportFiles recognise a file delivered again and
			// delete it.
			FileUtils.move( file, new File( config.getArchiveDir(), file.getName() ) );

		}
		catch( IOException ex ) {
			// The file stays in the import directory and is imported again on the next start,
			// unless a copy already reached the archive, in which case it is deleted there.
			logger.error( "Error archiving file '" + file + "'", ex );
			
		}
		
	}

}
