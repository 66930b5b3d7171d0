package de.norvovex.modules.billex;

import com.infodesire.v20.document.Document;

/**
 * Holds the data for a certain interaction with the Billex
 * module interface (e.g. a library call of module functionality).
 * After the interaction is finished, this data structure can
 * be given to the Billex Event Handler framework in order to
 * be processed by the configured event handlers.
 */
public class BillexInteraction implements BillexConstants {
	
	
	/** Contains source data (e.g. data which is exported). */
	private Document source;

	/** Contains data about the event. E.g. an invoice item. */
	private Document target;
	
	/** The event which triggers event handling. */
	private byte event;
	
	/** Indicates whether this interaction is based on an export. */
	private boolean export;
	
	/** The result which is considered an output. */
	private byte result = ACTION_CONTINUE;
	

	/**
	 * Constructor.
	 * @param event The event.
	 * @param source Data about the source document.
	 * @param target May be null!
	 * @param export Denotes wheter an export is running.
	 */
	public BillexInteraction ( byte event,
							   Document source,
							   Document target,
							   boolean export ) {
		
		// The setters are private, so event, source, target and export stay fixed after
		// construction and only the result can change.
		setEvent ( event );
		setSource ( source );
		setTarget ( target );
		setExport ( export );
		
	}

	/**
	 * @return Returns the target.
	 */
	public Document getTarget() {
		// May be null, because the constructor accepts a null target.
		return target;
	}

	/**
	 * @param target The target to set.
	 */
	private void setTarget ( Document target ) {
		this.target = target;
	}

	/**
	 * @return Returns the source.
	 */
	public Document getSource() {
		return source;
	}

	/**
	 * @param source The source to set.
	 */
	private void setSource ( Document source ) {
		this.source = source;
	}

	/**
	 * @return Returns the event.
	 */
	public byte getEvent() {
		return event;
	}

	/**
	 * @param event The event to set.
	 */
	private void setEvent ( byte event ) {
		this.event = event;
	}

	/**
	 * @return Returns the export.
	 */
	public boolean getExport() {
		return export;
	}

	/**
	 * @param export The export to set.
	 */
	private void setExport ( boolean export ) {
		this.export = export;
	}

	/**
	 * @return Returns the result.
	 */
	public byte getResult() {
		// Starts as ACTION_CONTINUE, so an interaction whose result is never set counts as
		// continuing.
		return result;
	}

	/**
	 * @param result The result to set.
	 */
	public void setResult ( byte result ) {
		this.result = result;
	}

}
