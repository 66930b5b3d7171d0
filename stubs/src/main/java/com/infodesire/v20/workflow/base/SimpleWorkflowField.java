// Stand-in for the host framework's SimpleWorkflowField: a workflow variable shown through a document field.
package com.infodesire.v20.workflow.base;

import com.infodesire.v20.document.template.impl.SimpleDocumentField;

public class SimpleWorkflowField {

  private final String name;
  private final SimpleDocumentField documentField;
  private boolean showInBallotView;
  private boolean showInShortMessage;
  private boolean showInLongMessage;

  public SimpleWorkflowField( String name, SimpleDocumentField documentField ) {
    this.name = name;
    this.documentField = documentField;
  }

  public String getName() {
    return name;
  }

  public SimpleDocumentField getDocumentField() {
    return documentField;
  }

  public boolean getShowInBallotView() {
    return showInBallotView;
  }

  public void setShowInBallotView( boolean showInBallotView ) {
    this.showInBallotView = showInBallotView;
  }

  public boolean getShowInShortMessage() {
    return showInShortMessage;
  }

  public void setShowInShortMessage( boolean showInShortMessage ) {
    this.showInShortMessage = showInShortMessage;
  }

  public boolean getShowInLongMessage() {
    return showInLongMessage;
  }

  public void setShowInLongMessage( boolean showInLongMessage ) {
    this.showInLongMessage = showInLongMessage;
  }

}
