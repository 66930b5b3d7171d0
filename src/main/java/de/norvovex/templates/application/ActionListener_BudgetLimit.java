/*
 * Reacts to lifecycle events of a budget limit document, choosing the work by the event's action
 * command string. Changing the project copies that project's planned begin and end dates. Creation
 * stamps the current user and the current time as the primary employee and date. Insertion copies
 * two access IDs from the linked project into the document's rights. Validity checking runs the
 * generic validator, then adds date order, overlap and primary/secondary completeness rules. All
 * problems go into one DocumentValidity that is created only when the first problem turns up.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.BudgetLimit;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_BudgetLimit implements ExtendedActionListener {

        public void actionPerformed( ActionEvent e ) throws Exception {

            // The cast assumes the event source is a Document; any other source throws
            // ClassCastException before any command is examined.
            Document document = ( Document ) e.getSource();

            if ( e.getActionCommand().equals( "OnChange_Project" ) ) {

                Application application = document.getApplication();
                DocumentLink projectLink = null;
                // The link is tested through getValue first, so a project field without a link
                // leaves projectLink null and the date copy is skipped.
                if( document.getValue("Project").documentLinkValue()!=null ) {
                  projectLink = document.documentLinkValue("Project");
                }
                if( projectLink!=null ) {

                  try {
                    // Access control is switched off on this link before the project document is
                    // loaded from it.
                    projectLink.setAccessControl(false);
                    Document project = application.getDocument( projectLink );
                    Value begin = project.getValue("ProjectBeginDatePlanning");
                    Value end = project.getValue("ProjectEndDatePlanning");
                    // Begin and end are copied unchanged from the project's planning fields; their
                    // order is not checked here, only later in valid.
                    document.setValue("DateBegin", begin);
                    document.setValue("DateEnd", end);
                  }
                  catch( DataNotFoundException ex ) {
                    // tell user that project not found
                    application.handleException(ex);
                  }
                  catch( AccessException ex ) {
                    // Both setValue calls come after the lookup, so on either failure DateBegin
                    // and DateEnd keep their previous values.
                    application.handleException(ex);
                  }
                }
            }
            else if ( e.getActionCommand().equals( "AfterCreate" ) ) {
              Application application = document.getApplication();
              // set primary employee and primary date
              Projectile projectile = ( Projectile ) application.getData( "Projectile" );
              // Without a current user EmployeePrimary stays unset while DatePrimary is still
              // filled, so a later positive primary amount will still raise the employee error in
              // valid.
              Document user = projectile.getUser();
              if( user!=null ) {
                user.getValue("Employee");
                  document.setValue("EmployeePrimary",
                      new DocumentLink(user));
              }
              document.setValue("DatePrimary", new DateTime());
            }
                else if ( e.getActionCommand().equals( "BeforeInsert" ) ) {

                // Without a linked project the document's access is left as it is.
                if ( document.getValue("Project").documentLinkValue() != null ) {

                  Application application = document.getApplication();
                  Projectile projectile = ( Projectile ) application.getData( "Projectile" );

                  try {
                      Document project = application.getDocument( document.getValue("Project").documentLinkValue() );
                      AccessManager accessManager = application.getAccessManager();
                        // Starts from the document's current rights and overwrites only relatives
                        // and friends, so every other setting in the AccessFormat is kept.
                        AccessFormat accessFormat = accessManager.getRights( document, true );
                      // getAccessIDs must return at least two entries: index 0 becomes relatives
                      // and index 1 becomes friends.
                      Integer[] access = projectile.getAccessIDs(project);

                        accessFormat.relatives = access[0];
                        accessFormat.friends = access[1];

                        document.setAccess(accessFormat);
                  }
                  catch (DataNotFoundException ex) {

                  }
                  catch (DatastoreException ex) {
                      // A missing project is ignored without a log entry, while other datastore
                      // and access failures are logged; in every failure case setAccess is
                      // skipped.
                      application.log( ex );
                  }
                  catch (AccessException ex) {
                      application.log( ex );
                  }
                }
            }
                else if ( e.getActionCommand().equals( "ValidityChecking" ) ) {
              // The boolean from valid is not used here; the result reaches the caller only
              // through the document's validity.
              valid(document);
            }
            else if ( e.getActionCommand().equals( "AcceptChange" ) ) {
              acceptChange(document);
            }
        }

        /**
         * Returns false after storing the combined validity when anything is reported, true
         * otherwise. The generic validator result is merged with the document's existing validity
         * first, so the custom rules below add their field errors to the same object.
         */
        protected boolean valid(Document document) {
            DocumentValidator validator = new DocumentValidator();
            DocumentValidity validity = validator.validate( document );
            acceptChange(document);
            // When the validator reports nothing, the document's own validity is reused; otherwise
            // it is merged in with add.
            if ( validity == null ) validity = document.getValidity();
            else validity.add(document.getValidity());
            Application application = document.getApplication();
            Projectile projectile = ( Projectile ) application.getData( "Projectile" );

            // check date order
            if( !document.getValue("DateBegin").isNull() && !document.getValue("DateEnd").isNull() ) {
              DateTime begin = document.dateTimeValue("DateBegin");
              DateTime end = document.dateTimeValue("DateEnd");
              // A comparison above zero means begin lies after end, for example begin one day
              // after end raises an error on DateBegin; equal dates pass.
              int comparison = begin.compare(end);
              if( comparison>0 ) {
                // The validity is created lazily, with level 0, only when the first problem is
                // found; the same pattern repeats before each later invalidateField call.
                if ( validity == null ) validity = new DocumentValidity( application, (byte) 0, null );
                validity.invalidateField("DateBegin", (byte) 2, "Begin and End in wrong order");
              }
            }

            // check for overlap
            BudgetLimit limit = new BudgetLimit(document);
            // An overlap reported by BudgetLimit is attached to DateBegin, the same field that
            // carries the date order error.
            boolean overlap = limit.checkLimitOverlap();
            if( overlap ) {
              if ( validity == null ) validity = new DocumentValidity( application, (byte) 0, null );
              validity.invalidateField("DateBegin", (byte) 2, "There are overlapping budget limits in collection for budget limits");
            }

            // determine values
            double workInternal = 0, workExternal = 0, miscInternal = 0, miscExternal = 0, timeInternal = 0, timeExternal = 0;
            // Empty amount fields stay 0, so they never trigger the completeness rules below.
            if ( !document.getValue("InternalJobCosts").isNull() ) {
              workInternal = document.doubleValue("InternalJobCosts");
            }
            if ( !document.getValue("ExternalJobCosts").isNull() ) {
              workExternal = document.doubleValue("ExternalJobCosts");
            }
            if ( !document.getValue("InternalMiscCosts").isNull() ) {
              miscInternal = document.doubleValue("InternalMiscCosts");
            }
            if ( !document.getValue("ExternalMiscCosts").isNull() ) {
              miscExternal = document.doubleValue("ExternalMiscCosts");
            }
            if ( !document.getValue("InternalTargetTime").isNull() ) {
              timeInternal = document.doubleValue("InternalTargetTime");
            }
            if ( !document.getValue("ExternalTargetTime").isNull() ) {
              timeExternal = document.doubleValue("ExternalTargetTime");
            }
            // The secondary amounts mirror the primary ones field for field, with the Secondary
            // suffix.
            double workInternalSecondary = 0, workExternalSecondary = 0, miscInternalSecondary = 0, miscExternalSecondary = 0, timeInternalSecondary = 0, timeExternalSecondary = 0;
            if ( !document.getValue("InternalJobCostsSecondary").isNull() ) {
              workInternalSecondary = document.doubleValue("InternalJobCostsSecondary");
            }
            if ( !document.getValue("ExternalJobCostsSecondary").isNull() ) {
              workExternalSecondary = document.doubleValue("ExternalJobCostsSecondary");
            }
            if ( !document.getValue("InternalMiscCostsSecondary").isNull() ) {
              miscInternalSecondary = document.doubleValue("InternalMiscCostsSecondary");
            }
            if ( !document.getValue("ExternalMiscCostsSecondary").isNull() ) {
              miscExternalSecondary = document.doubleValue("ExternalMiscCostsSecondary");
            }
            if ( !document.getValue("InternalTargetTimeSecondary").isNull() ) {
              timeInternalSecondary = document.doubleValue("InternalTargetTimeSecondary");
            }
            if ( !document.getValue("ExternalTargetTimeSecondary").isNull() ) {
              timeExternalSecondary = document.doubleValue("ExternalTargetTimeSecondary");
            }

            // determine primary values
            DateTime datePrimary = null;
            DocumentLink employeePrimary = null;
            if ( !document.getValue("DatePrimary").isNull() ) {
              datePrimary = document.dateValue("DatePrimary");
            }
            if ( !document.getValue("EmployeePrimary").isNull() ) {
              employeePrimary = document.documentLinkValue("EmployeePrimary");
            }

            // Only positive amounts count, so zero or negative values leave date and employee
            // optional. Example: InternalJobCosts 100 with DatePrimary empty puts an error on
            // DatePrimary, and also on EmployeePrimary if that is empty.
            if( workInternal>0 || workExternal>0 || miscInternal>0 || miscExternal>0 || timeInternal>0 || timeExternal>0 ) {

              if( datePrimary==null ) {
                if ( validity == null ) validity = new DocumentValidity( application, (byte) 0, null );
                validity.invalidateField("DatePrimary", (byte) 2, "When one of the primary values is set primary date must be set as well");
              }
              if( employeePrimary==null ) {
                if ( validity == null ) validity = new DocumentValidity( application, (byte) 0, null );
                validity.invalidateField("EmployeePrimary", (byte) 2, "When one of the primary values is set primary employee must be set as well");
              }
            }

            // determine secondary values
            DateTime dateSecondary = null;
            DocumentLink employeeSecondary = null;
            if ( !document.getValue("DateSecondary").isNull() ) {
              dateSecondary = document.dateValue("DateSecondary");
            }
            if ( !document.getValue("EmployeeSecondary").isNull() ) {
              employeeSecondary = document.documentLinkValue("EmployeeSecondary");
            }
            // Checked independently of the primary set: secondary amounts need DateSecondary and
            // EmployeeSecondary even when the primary date and employee are filled.
            if( workInternalSecondary>0 || workExternalSecondary>0 || miscInternalSecondary>0 || miscExternalSecondary>0 || timeInternalSecondary>0 || timeExternalSecondary>0 ) {

              if( dateSecondary==null ) {
                if ( validity == null ) validity = new DocumentValidity( application, (byte) 0, null );
                validity.invalidateField("DateSecondary", (byte) 2, "When one of the secondary values is set secondary date must be set as well");
              }
              if( employeeSecondary==null ) {
                if ( validity == null ) validity = new DocumentValidity( application, (byte) 0, null );
                validity.invalidateField("EmployeeSecondary", (byte) 2, "When one of the secondary values is set secondary employee must be set as well");
              }

            }

            // Any non-null validity, whether from the validator, the document or a rule here,
            // replaces the document's validity and makes the result false.
            if (validity != null) {
                document.setValidity( validity );
                return false;
            }
            else return true;
        }

        /**
         * Builds no validity of its own, so it returns true and leaves the document's validity
         * unchanged.
         */
        protected boolean acceptChange(Document document) {
          DocumentValidity validity = null;

          if (validity != null) {
            document.setValidity( validity );
            return false;
          }
          else return true;
        }

}
