package de.norvovex.modules.productManagement;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.impl.SimpleModule;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;

/**
 * Module "ProductManagement" (module heads, versions and tickets). Its settings are the fields of
 * the configuration document; a field that is not set keeps the behaviour the callers have without
 * the module.
 */
public class ProductManagementModule extends SimpleModule {

	public ProductManagementModule( Application application, DocumentBasedProductManagementConfig config ) {
		super( application, config );
	}

	private Document document() {
		return ((DocumentBasedProductManagementConfig) getConfig()).getDocument();
	}

	private boolean isSet( String field ) {
		Document document = document();
		return document != null && document.hasValue( field ) && !document.getValue( field ).isNull();
	}

	private boolean flag( String field, boolean defaultValue ) {
		return isSet( field ) ? document().booleanValue( field ) : defaultValue;
	}

	private Collection states( String field ) {
		return isSet( field ) ? document().collectionValue( field ) : new Collection();
	}

	/** Status of a new ticket ("00" = new). */
	public String getStatePreset() {
		return isSet( "StatePreset" ) ? document().stringValue( "StatePreset" ) : "00";
	}

	/** Type of every new module head instead of the one its depth gives; null if not set. */
	public String getStaticComponentType() {
		return isSet( "StaticComponentType" ) ? document().stringValue( "StaticComponentType" ) : null;
	}

	public boolean getInitAsTracked() {
		return flag( "InitAsTracked", false );
	}

	public boolean autoCreateVersion0() {
		return flag( "AutoCreateVersion0", false );
	}

	public boolean copyProjectsToTicket() {
		return flag( "CopyProjectsToTicket", true );
	}

	public boolean newVersionOnTicketApproval() {
		return flag( "NewVersionOnTicketApproval", false );
	}

	public boolean isDeveloperRequired() {
		return flag( "DeveloperRequired", true );
	}

	public boolean isTesterRequired() {
		return flag( "TesterRequired", true );
	}

	public boolean getDisableModuleVersionControl() {
		return flag( "DisableModuleVersionControl", false );
	}

	public boolean getUseStandardVersion() {
		return flag( "UseStandardVersion", false );
	}

	public boolean showQuickSearch() {
		return flag( "ShowQuickSearch", true );
	}

	public boolean sendMailOnStatusChange() {
		return flag( "SendMailOnStatusChange", true );
	}

	/** Whether the MailTo*States lists below decide who is mailed on a status change. */
	public boolean useMailConfig() {
		return flag( "UseMailConfig", false );
	}

	public boolean getSendExternalMails() {
		return flag( "SendExternalMails", false );
	}

	public Collection getMailToTestersStates() {
		return states( "MailToTestersStates" );
	}

	public Collection getMailToDevelopersStates() {
		return states( "MailToDevelopersStates" );
	}

	public Collection getMailToInformedsStates() {
		return states( "MailToInformedsStates" );
	}

	public Collection getMailToApproversStates() {
		return states( "MailToApproversStates" );
	}

}
