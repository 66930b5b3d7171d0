/*
 * Holds one status entry of a project, built in one of two ways. Either it wraps a state document
 * (the single-argument constructor) or it stores separate values for time, state, comment,
 * estimated time and state change. Each constructor fills only its own set of fields and leaves
 * the others null. getProject reads stateDocument, so it works only on instances built from a
 * Document.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import java.util.Vector;

/**
 * internal representation of status
 */
public class Status {

    // stateDocument is the Document that contains project,
    // state, estimatedTime and comment
    protected Value state;
    /**
     * Like state, this field is null when the object was built from a Document.
     */
    protected Value estimatedTime;
    protected Vector comment;
    protected Value stateChange;
    protected Document stateDocument;

    /**
     * Time is the only field with a setter, so it can be changed after construction.
     */
    private Value time;

    public Status( Document state){
      // Only the document is kept here. The Value getters then return null.
      stateDocument = state;

    }
    public Status( Value time, Value state, Vector comment, Value estimatedTime ) {
      // When no state change is given, a Value built from the byte 2 is passed on.
      this( time, state, comment, estimatedTime, new Value((byte) 2) );
    }

    
    public Status( Value time, Value state, Vector comment, Value estimatedTime, Value stateChange) {
      this.time = time;

	this.state = state;
 	this.comment = comment;
 	this.estimatedTime = estimatedTime;
	this.stateChange = stateChange;
    }

    public Value getState() {
    	return state;
    }

    public Vector getComment() {
 	return comment;
    }

    public Value getEstimatedTime() {
 	return estimatedTime;
    }

    public Value getStateChange() {
   	return stateChange;
    }

    // returns the project that contains the state
    public Document getProject() {
	      // This reads the Project link of the wrapped document. An empty link gives null, and a
	      // failed lookup is passed to the application's handler and also gives null.
	      Value value = stateDocument.getValue("Project");
	      
	      if ( value == null || value.isNull() ) {
	            return null;
	      }
	      else {
	            DocumentLink link = value.documentLinkValue();
	
	            Document doc = null;
	            Application app = stateDocument.getApplication();
	            try {
	                  doc = (Document)app.getDocument(link);
		}
		catch ( AccessException ex ) {
		      app.handleException(ex);
		}
		catch ( DataNotFoundException ex ) {
		      app.handleException(ex);
	            }
	      
	            return doc;
	      }
    }

    /**
     * Status data to string
     */
    @Override
    public String toString() {
      StringBuilder status = new StringBuilder();
      // Each field is printed as name=value on its own line, in this order, and null fields print
      // as "null".
      status.append("time=") 
            .append(time)
            .append("\n") 
            .append("estimatedTime=")
            .append(estimatedTime)
            .append("\n")
            .append("state=")
            .append(state)
            .append("\n")
            .append("stateChange=")
            .append(stateChange)
            .append("\n")
            .append("comment=")
            .append(comment)
            .append("\n");

	      return status.toString();
    }

    public Value getTime() {
      return time;
    }

    public void setTime(Value time) {
      this.time = time;
    }

}
