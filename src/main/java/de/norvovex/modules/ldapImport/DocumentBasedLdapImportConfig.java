/*
 * Module configuration backed by a document; LdapImport reads its LdapDatastore entry to pick the
 * LDAP datastore.
 */
package de.norvovex.modules.ldapImport;

import com.infodesire.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.infodesire.v20.document.Document;

public class DocumentBasedLdapImportConfig extends DefaultDocumentBasedModuleConfig {
public DocumentBasedLdapImportConfig( Document _document ) { super( _document ); }
}
