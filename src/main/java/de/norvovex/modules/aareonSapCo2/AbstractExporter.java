/*
 * Base class for exporters that collect entity events as queued messages and later write them to a
 * dated file in the export directory. queue turns an entity and an event into a subclass-built
 * message and sends it to the subclass's queue. doExport writes each queued message through the
 * subclass's export method and removes only the messages written without a writer error. Both
 * methods synchronize on the exporter, so queuing and exporting never interleave. Subclasses
 * decide whether output is appended and whether each run gets its own numbered file.
 */
package de.norvovex.modules.aareonSapCo2;

import com.infodesire.v20.message.Message;
import com.infodesire.v20.message.MessageQueue;
import com.infodesire.v20.message.MessagingException;

import de.norvovex.modules.aareonSapCo2.util.ExportUtils;
import de.norvovex.pmkernel.Entity;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractExporter implements Exporter {
	
	/**
	 * Pads the run number to five digits, e.g. 7 becomes 00007.
	 */
	private NumberFormat indexFormat = new DecimalFormat( "00000" );

	private Logger logger;
	
	private String workDir;
	
	private String exportDir;
	
	private String filePrefix;
	
	public Logger getLogger() {
		
		return logger;
		
	}
	
	public void setLogger( Logger logger ) {
		
		this.logger = logger;
		
	}

	public String getWorkDir() {
		
		return workDir;
		
	}
	
	public void setWorkDir( String workDir ) {
	
		this.workDir = workDir;
		
	}

	public String getExportDir() {
		
		return exportDir;
		
	}
	
	public void setExportDir( String exportDir ) {
		
		this.exportDir = exportDir;
		
	}
	
	public String getFilePrefix() {
		
		return filePrefix;
		
	}
	
	public void setFilePrefix( String filePrefix ) {
		
		this.filePrefix = filePrefix;
		
	}
	
	public synchronized void queue( Entity entity, AareonSapCo2Event event ) {
		
		try {

			getMessageQueue().send( createMessage( entity, event ) );

		}
		catch( MessagingException ex ) {
		
			// A send failure is only logged, and the event is not kept anywhere else.
			getLogger().error( "", ex );
			
		}
		
	}
	
	public synchronized void doExport() {
		
		try {
		
			File outputFile = createOutputFile();

			// With append on and one file per date, every run on the same date writes to the same
			// file.
			PrintWriter out = new PrintWriter( new FileWriter( outputFile.getAbsolutePath(), getAppend() ) );
			try {

			MessageQueue queue = getMessageQueue();
			
			List removedMessages = new ArrayList();
			
			for( Iterator i = queue.iterator(); i.hasNext(); ) {
				
				Message message = (Message)i.next();

				// checkError flushes and reports any earlier write error, and the error stays set,
				// so after the first failed write no later message is removed.
				if( export( message, out ) && !out.checkError() ) {
					
					removedMessages.add( message );
					
				}
				
			}
			// Removal waits until after the loop so the queue is not changed while its iterator is
			// in use.
			for( Iterator i = removedMessages.iterator(); i.hasNext(); ) {
				
				Message removedMessage = (Message)i.next();
				queue.remove( removedMessage );
				
			}
			
			}
			finally {
				out.close();
			}

			// A run that wrote nothing leaves no empty file behind; in append mode a file holding
			// earlier output is not empty and stays.
			if( outputFile.length() == 0 ) {
				outputFile.delete();
			}
			
		}
		catch( Exception ex ) {
			
			// Any failure, including failure to create the file, is logged; messages not yet
			// removed stay queued for the next run.
			getLogger().error( "", ex );
			
		}
		
		
	}
	
	public abstract boolean getAppend();
	
	public abstract boolean getMultipleFiles();
	
	public abstract Message createMessage( Entity entity, AareonSapCo2Event event );
	
	public abstract boolean export( Message message, PrintWriter out );
	
	public abstract MessageQueue getMessageQueue();
	
	/**
	 * The base name is prefix plus formatted date; with multiple files the first unused index from
	 * 1 is added, so if prefixDATE-00001 exists the result is prefixDATE-00002.
	 */
	public File createOutputFile() {
		
		String date = ExportUtils.getDateFormat().format( new Date() );
		
		File target = new File( getExportDir() + "/" + getFilePrefix() + date );

		if( getMultipleFiles() ) {
			int index = 1;
			// index++ formats the current value before incrementing, so the first name tried ends
			// in 00001.
			do {
				target = new File( getExportDir()
						+ "/"
						+ getFilePrefix() + date
						+ "-" + indexFormat.format( index++ ) );
			}
			while( target.exists() );
		}

		return target;

	}
	
}
