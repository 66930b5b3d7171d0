// Stand-in for the host framework's ViewDialog: a message, question, choice or input shown over a view.
// Answering it sends its action: the action followed by the chosen option (e.g. "actionEvent:Record" +
// "Yes"), or, for an input dialog, the action with the entered value kept in getValue().
package com.infodesire.v20.gui;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Value;

public class ViewDialog {

  private final byte type;
  private final String message;
  private final String action;
  public String[] options;
  public String[] captions;
  private Value value;
  private boolean secret;
  private int index = -1;

  public ViewDialog( byte type, String message, String action ) {
    this( type, message, action, null, null );
  }

  public ViewDialog( byte type, String message, String action, String[] options, String[] captions ) {
    this.type = type;
    this.message = message;
    this.action = action;
    this.options = options;
    this.captions = captions;
  }

  public ViewDialog( byte type, String message, String action, String[] options, String[] captions,
      boolean secret ) {
    this( type, message, action, options, captions );
    this.secret = secret;
  }

  /** An input dialog: the caption asks for a value, the default is shown. */
  public ViewDialog( String caption, String action, Value value ) {
    this( caption, action, value, false );
  }

  public ViewDialog( String caption, String action, Value value, boolean secret ) {
    this( (byte) 0, caption, action );
    this.value = value;
    this.secret = secret;
  }

  public static String[] yesNoOptions() {
    return new String[] { "Yes", "No" };
  }

  /** The captions of the yes/no answers. */
  public static String[] yesNoCaptions( Application application ) {
    if( application == null ) {
      return yesNoOptions();
    }
    return new String[] { application.getCaption( "Yes" ), application.getCaption( "No" ) };
  }

  public byte getType() {
    return type;
  }

  public String getMessage() {
    return message;
  }

  public String getAction() {
    return action;
  }

  public String[] getOptions() {
    return options;
  }

  public String[] getCaptions() {
    return captions;
  }

  public boolean isSecret() {
    return secret;
  }

  public Value getValue() {
    return value;
  }

  public void setValue( Value value ) {
    this.value = value;
  }

  /** The number of the chosen option, -1 if none. */
  public int getIndex() {
    return index;
  }

  /** Chooses option i and returns the action it sends (null if none). */
  public String select( int i ) {
    index = i;
    String option = options != null && i >= 0 && i < options.length ? options[i] : null;
    if( action == null ) {
      return option;
    }
    return option == null ? action : action + option;
  }

  /** Enters a value and returns the action it sends (null if none). */
  public String enter( Value value ) {
    this.value = value;
    return action;
  }

  public String toString() {
    StringBuilder b = new StringBuilder( "dialog(" + type + "): " + message );
    String[] shown = captions != null ? captions : options;
    if( shown != null ) {
      for( int i = 0; i < shown.length; i++ ) {
        b.append( "  [" ).append( i ).append( "] " ).append( shown[i] );
      }
    }
    return b.toString();
  }
}
