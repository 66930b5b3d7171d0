/*
 * Import error type that logs its localized message to the LdapImport logger at error level when
 * it is constructed, so each created instance shows up in the import log.
 */
package de.norvovex.modules.ldapImport;

import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.BaseException;

/**
 * Represents an error that occurs during the Ldap-import process.
 */
public class LdapImportException extends BaseException {

	public LdapImportException( Throwable _rootCause, LocalizedString _localizedMessage ){
		super(	_rootCause, _localizedMessage);
		LdapImport.logger.error(_localizedMessage.toString());
	}
	
	public LdapImportException( LocalizedString _localizedMessage ) {
		super( _localizedMessage );
		LdapImport.logger.error(_localizedMessage.toString());
	}
}
