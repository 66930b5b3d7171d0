// Stand-in for the host framework's DocumentBasedPlannedAction: a planned action read from a
// TimedAction document (Name, Option, DocumentType, Text, MailSubject, AdditionalInformation,
// Recipient, FirstOccurrence/LastOccurrence).
package com.infodesire.v20.timedaction.impl;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.mail.mail2.MailRecipient;
import com.infodesire.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.infodesire.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.infodesire.v20.timedaction.TimedAction;
import com.infodesire.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocumentBasedPlannedAction extends TimedAction {

  private final Document document;

  protected DocumentBasedPlannedAction( Document document, String name, String option, String documentType ) {
    super( name, option, documentType );
    this.document = document;
  }

  public Document getDocument() {
    return document;
  }

  private static String text( Document document, String field ) {
    return document.hasValue( field ) ? document.stringValue( field ) : null;
  }

  private static Date date( Document document, String field ) {
    if( !document.hasValue( field ) || document.getValue( field ).isNull() ) {
      return null;
    }
    DateTime dateTime = document.getValue( field ).dateTimeValue();
    return dateTime == null ? null : dateTime.getTime();
  }

  public static DocumentBasedPlannedAction loadFrom( Document document ) {
    DocumentBasedPlannedAction action = new DocumentBasedPlannedAction( document, text( document, "Name" ),
      text( document, "Option" ), text( document, "DocumentType" ) );
    action.setText( text( document, "Text" ) );
    action.setMailSubject( text( document, "MailSubject" ) );
    if( document.hasValue( "AdditionalInformation" ) && !document.getValue( "AdditionalInformation" ).isNull() ) {
      action.setAdditionalInformation( document.getValue( "AdditionalInformation" ).documentLinkValue() );
    }
    Date first = date( document, "FirstOccurrence" );
    if( first == null ) {
      first = date( document, "LastOccurrence" );
    }
    if( first != null ) {
      action.setFirstOccurrence( first );
    }
    action.setLastRun( date( document, "LastOccurrence" ) );
    return action;
  }

  /** The recipients in the document's Recipient field (links to people), as internal or external mail recipients. */
  public MailRecipient[] getRecipients( Application application, boolean internalMail, boolean externalMail ) {
    List<MailRecipient> result = new ArrayList<MailRecipient>();
    Value recipients = document.hasValue( "Recipient" ) ? document.getValue( "Recipient" ) : null;
    if( recipients == null || recipients.isNull() ) {
      return new MailRecipient[0];
    }
    DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
    Collection links = recipients.collectionValue();
    for( int i = 0; i < links.size(); i++ ) {
      DocumentLink link = links.get( i ).documentLinkValue();
      if( internalMail ) {
        result.add( new EntityBasedInternalRecipient( application.getClientId(), directoryService, application.getAccessManager(), link ) );
      }
      if( externalMail ) {
        result.add( new EntityBasedExternalRecipient( directoryService, application.getClientId(), link ) );
      }
    }
    return result.toArray( new MailRecipient[0] );
  }

}
