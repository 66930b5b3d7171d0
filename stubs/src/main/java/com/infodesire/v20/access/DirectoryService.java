// Stand-in for the host framework's DirectoryService: maps users and entities (people that get
// mail or take part in workflows) to each other and answers their properties and addressbooks.
package com.infodesire.v20.access;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.mail.mail2.Addressbook;

import java.util.Map;

public interface DirectoryService {

  /** This service if it manages the entity, else null. */
  DirectoryService isManager( String clientId, Object entity );

  /** The rights user of the entity, or null. */
  User getUser( String clientId, Object entity );

  /** The rights user of the entity in the default client. */
  default User getUser( Object entity ) {
    return getUser( AccessManager.DEFAULT_CLIENT, entity );
  }

  /** The entity (e.g. an Employee document) of the rights user, or null. */
  Document remapUser( User user );

  String[] getPropertyNames( String clientId, Object entity );

  String getProperty( String clientId, Object entity, String name );

  User[] getMembersOfGeneralGroup( String clientId, String groupName );

  void reload();

  boolean mayReceiveInternalMail( String type );

  boolean mayReceiveExternalMail( String type );

  Map<String, Addressbook> getAddressbooks();

  Addressbook getPrimaryAddressbook();

  LocalizedString getWorkflowGroupName( String clientId, String workflowGroupId );

}
