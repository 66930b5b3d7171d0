/*
 * Formats one project as five '#'-joined fields: ID, SAP order number 0010, SAP order number 0050,
 * active flag, and the date of the last activity change. The date is left empty when the project
 * has none, so the field count stays at five.
 */
package de.norvovex.modules.aareonSapCo2.project;

import com.infodesire.v20.util.CollectionUtils;

import de.norvovex.modules.aareonSapCo2.ExportRecord;
import de.norvovex.modules.aareonSapCo2.util.ExportUtils;
import de.norvovex.pmkernel.Project;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
  * A ProjectRecord stands for one text line in the
  * project export file.
  */
public class ProjectRecord implements ExportRecord
{
   private Project project;


   public ProjectRecord( Project project )
   {
      this.project = project;
   }



   @Override
   public String format()
   {
      List line = new ArrayList();

      // The ID is added as it is, without passing through ExportUtils.format.
      line.add( project.getId() );
      line.add( ExportUtils.format( project.getSapOrderNo0010(), true, 0, ' ' ) );
      line.add( ExportUtils.format( project.getSapOrderNo0050(), true, 0, ' ' ) );
      line.add( ExportUtils.format( project.getActive(), false, 0, ' ' ) );

      Date lastActivityChange = project.getLastActivityChange();
      if ( lastActivityChange == null )
      {
         line.add( "" );
      }
      else
      {
         // Formatted with the same date format that the other exports use.
         line.add( ExportUtils.getDateFormat().format( project.getLastActivityChange() ) );
      }

      // Newlines inside any field become spaces so the record occupies one line of the file.
      return CollectionUtils.toString( line, "#" ).replace( '\n', ' ' );
   }



   public Project getProject()
   {
      return project;
   }



   public void setProject( Project project )
   {
      this.project = project;
   }

}
