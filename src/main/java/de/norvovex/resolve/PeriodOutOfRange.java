package de.norvovex.resolve;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.util.DateTime;

/**
 * Checks that a planned period (a project, job or milestone) lies within the period of the
 * project it belongs to.
 */
public class PeriodOutOfRange {

    /**
     * Adds an error for the begin field when the period starts before the outer begin, and one for
     * the end field when it ends after the outer end. A begin or end not given is not checked.
     *
     * @param document The project, job or milestone
     * @param validity The findings so far (may be null)
     * @return The findings, with those of this check added; null when there are none
     */
    public static DocumentValidity check( Document document, DocumentValidity validity, DateTime begin,
            DateTime end, DateTime outerBegin, DateTime outerEnd ) {

        Application application = document.getApplication();
        String type = document.getType();
        String beginField = "BeginDatePlanning";
        String endField = "EndDatePlanning";
        String what = "job";
        String outer = "its project";
        if( "Project".equals( type ) ) {
            beginField = "ProjectBeginDatePlanning";
            endField = "ProjectEndDatePlanning";
            what = "project";
            outer = "its parent project";
        }
        else if( "Milestone".equals( type ) ) {
            beginField = "Date";
            endField = "Date";
            what = "milestone";
        }

        if( begin != null && outerBegin.compare( begin ) > 0 ) {
            if( validity == null ) {
                validity = new DocumentValidity( document, (byte) 2, null );
            }
            validity.invalidateField( beginField, (byte) 2, application.getCaption( "Validity",
                "Date of " + what + " begin earlier than begin of " + outer ) );
        }
        if( end != null && outerEnd.compare( end ) < 0 ) {
            if( validity == null ) {
                validity = new DocumentValidity( document, (byte) 2, null );
            }
            validity.invalidateField( endField, (byte) 2, application.getCaption( "Validity",
                "Date of " + what + " end later than end of " + outer ) );
        }
        return validity;
    }

}
