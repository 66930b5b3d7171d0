/*
 * Each getter reads a field of the configuration document and falls back to a fixed default when
 * the document is missing or the field is absent or null. The two factory methods bind a new
 * TimesheetModelImpl or ImportSession to the time tracker configuration, which is fetched from the
 * application's TTConfigAdapter component on every call.
 */
package de.norvovex.modules.timesheet;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.infodesire.v20.application.components.impl.SimpleModule;
import com.infodesire.v20.document.Document;

import de.norvovex.modules.timesheet.model.TimesheetModelImpl;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.config.TTConfigAdapter;

/**
 * Module "Timesheet": imports timesheets (e.g. Excel workbooks) into the time tracking. Its
 * configuration document is also the providers' configuration: Script (BeanShell), DateFormat,
 * TimeFormat, DurationFormat and DefaultIsJob.
 */
public class TimesheetModule extends SimpleModule implements ProviderConfiguration {

	public TimesheetModule( Application application, DefaultDocumentBasedModuleConfig config ) {
		super( application, config );
	}

	private Document document() {
		return ((DefaultDocumentBasedModuleConfig) getConfig()).getDocument();
	}

	/**
	 * A field counts as set only if the document exists, has the field and its value is not null;
	 * otherwise the caller's default applies.
	 */
	private boolean isSet( String field ) {
		Document document = document();
		return document != null && document.hasValue( field ) && !document.getValue( field ).isNull();
	}

	private String string( String field, String defaultValue ) {
		return isSet( field ) ? document().stringValue( field ) : defaultValue;
	}

	public String getScript() {
		return string( "Script", null );
	}

	public String getDateFormat() {
		return string( "DateFormat", "dd.MM.yyyy" );
	}

	public String getTimeFormat() {
		return string( "TimeFormat", "HH:mm" );
	}

	public String getDurationFormat() {
		return string( "DurationFormat", "0.00" );
	}

	/**
	 * Unset, a row whose type the script leaves open is taken as a job.
	 */
	public boolean getDefaultIsJob() {
		return isSet( "DefaultIsJob" ) ? document().booleanValue( "DefaultIsJob" ) : true;
	}

	/**
	 * Looked up anew on each call, not cached; if the component lookup returns null, the
	 * dereference throws NullPointerException.
	 */
	private TimeTracker getTTConfig() {
		return ( (TTConfigAdapter) getApplication().getComponentOfType( TTConfigAdapter.class ) ).getConfig();
	}

	public TimesheetEntryFactory createTimesheetEntryFactory() {
		return new TimesheetModelImpl( getApplication(), getTTConfig() );
	}

	public ImportSession createImportSession( DataProvider provider ) {
		return new ImportSession( getApplication(), provider, getTTConfig() );
	}

}
