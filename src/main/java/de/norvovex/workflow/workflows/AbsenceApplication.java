/*
 * Adds nothing to AbstractAbsenceApplication: fields, actions, approval handling and start all
 * come unchanged from it.
 */
package de.norvovex.workflow.workflows;

import com.infodesire.v20.application.Application;

public class AbsenceApplication extends AbstractAbsenceApplication {

   public AbsenceApplication( Application application ) {
      super( application );
   }

}
