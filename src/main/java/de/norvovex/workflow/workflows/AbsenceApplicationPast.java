/*
 * Inherits every behaviour of AbstractAbsenceApplication unchanged and only adds the constructor
 * that passes the application on.
 */
package de.norvovex.workflow.workflows;

import com.infodesire.v20.application.Application;

public class AbsenceApplicationPast extends AbstractAbsenceApplication {

   public AbsenceApplicationPast( Application application ) {
      super( application );
   }

}
