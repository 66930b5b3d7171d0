/*
 * Dispatches project chart and report commands from a view to the shared chart machinery in
 * ActionListener_ChartBase. actionPerformed first lets the base listener see the event, then
 * matches the action command against a fixed set of names. Most commands go straight to doChart
 * with the "ProjectChart" name. A few first check the view document's Start and End dates and stop
 * with a dialog when either is missing or Start lies after End. One command builds a project list
 * directly, and report_EconomicEvaluation checks the selected input rows against a customization
 * document before charting.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.AareonReports_ProjectList;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectChart extends ActionListener_ChartBase {
	
	/**
	 * Commands are compared with equals in order and the first match wins; a command matching no
	 * branch only gets the base listener's handling.
	 */
	public void actionPerformed( ActionEvent e ) throws Exception {
		
		// The base handling always runs before the command is matched here, including for commands
		// this class then ignores.
		super.actionPerformed( e );
		
		View view = (View)e.getSource();				
		Application application = view.getApplication();
		
		if ( e.getActionCommand().equals( "PerformChart" ) ) {
			
			doChart( "ProjectChart", e );
			
		}
		else if ( e.getActionCommand().equals( "PerformProjectStructureChart" ) ) {
			
			doChart( "ProjectChart", e );			
		}		
		else if ( e.getActionCommand().equals( "PerformProjectOverviewChart" ) ) {
			
			doChart( "ProjectChart", e );			
		}
		else if ( e.getActionCommand().equals( "PerformProjectOverview" ) ) {
			
			doChart( "ProjectChart", e );			
		}		
		else if ( e.getActionCommand().equals( "PerformMTAChart" ) ) {
			
			doChart( "ProjectChart", e );			
		}
		else if ( e.getActionCommand().equals( "PerformCompletionChart" ) ) {
			
			doChart( "ProjectChart", e );			
		}
		else if ( e.getActionCommand().equals( "PerformEmployeeOccupationChart" ) ) {
			
			doChart( "ProjectChart", e );			
		}
		else if ( e.getActionCommand().equals( "PerformEmployeeOccupation" ) ) {
			
			doChart( "ProjectChart", e );			
		}
		else if ( e.getActionCommand().equals( "PerformEmployeeOccupationDetailed" ) ) {
			
			doChart( "ProjectChart", e );			
		}		
		else if ( e.getActionCommand().equals( "PerformProjectControllingExpenseChart" ) ) {
			
			doChart( "ProjectChart", e );			
		}
		else if ( e.getActionCommand().equals( "PerformProjectControllingExpenseReport" ) ) {
			
			doChart( "ProjectChart", e );			
		}
		else if ( e.getActionCommand().equals( "PerformPersonnelPercentageChart_Unit" ) ) {
			
			doChart( "ProjectChart", e );						
		}
		else if ( e.getActionCommand().equals( "PerformPersonnelPercentageChart_Employee" ) ) {
			
			doChart( "ProjectChart", e );						
		}		
		else if ( e.getActionCommand().equals( "PerformPersonnelPercentageChart_Project" ) ) {
			
			doChart( "ProjectChart", e );						
		}		
		else if ( e.getActionCommand().equals( "PerformSkillMatrix" ) ) {
			
			doChart( "ProjectChart", e );						
		}
		else if ( e.getActionCommand().equals( "PerformReportSkillMatrix" ) ) {
			
			doChart( "ProjectChart", e );									
		}
		else if (  e.getActionCommand().equals( "ProjectList" ) ) {
			
			// The project list is built directly from the application and view rather than through
			// doChart, so it gets none of the base chart handling that doChart gives.
			AareonReports_ProjectList.createProjectList( application, view );			
		}	
		else if (  e.getActionCommand().equals( "ProjectSectionMatrix" ) ) {
			
			doChart( "ProjectChart", e );			
		}	
		
		else if (  e.getActionCommand().equals( "PerformProjectControllingExpenseReport" ) ) {
			
			doChart( "ProjectChart", e );												
		}
		
		else if (  e.getActionCommand().equals( "PerformProjectControllingExpenseOverview" ) ) {
			
			doChart( "ProjectChart", e );												
		}
		else if ( e.getActionCommand().equals( "PerformProjectDelta" ) ) {
		
			doChart( "ProjectChart", e );						
		}
		else if (  e.getActionCommand().equals( "PerformJobDelta" ) ) {

			doChart( "ProjectChart", e );						
		}		
		else if (  e.getActionCommand().equals( "ProjectControlling" ) ) {
			
			// These two commands pass their own command name to doChart instead of "ProjectChart".
			doChart( "ProjectControlling", e );						
		}
		else if (  e.getActionCommand().equals( "ProjectControllingOverview" ) ) {
			
			doChart( "ProjectControllingOverview", e );						
		}		
		else if (  e.getActionCommand().equals( "PerformCriticalPathPlanning" ) ) {
			
			doChart( "ProjectChart", e );						
		}		
		else if (  e.getActionCommand().equals( "PerformOrderbookChart" ) ) {
			
			doChart( "ProjectChart", e );			
		}
		else if ( e.getActionCommand().equals( "PerformReportProjectEmployeeOverview" ) ) {
			
			Document document = view.getDocument();
			// Both captions are looked up before validation, so a dialog always shows localized
			// text.
			String message = application.getCaption( "Chart", "Start and End must be set" );
			
			// Checks that both dates are set before any parsing; getValue is dereferenced here
			// without a null check, so both fields must exist on the document.
			if (  document.getValue( "End" ).isNull() || document.getValue( "Start" ).isNull() ) {
				
				view.showDialog( new ViewDialog( (byte) 1, message, (String) null ) );
				return;
				
			}
			
			message = application.getCaption( "Error", "Dates of start and end in wrong order" );
			
			DateTime begin = null;
			DateTime end = null;
			
			// Beyond the earlier check these guards can't hit null, but they keep begin and end
			// null if the fields are absent, which skips the ordering test.
			if ( document.getValue( "Start" ) != null ) {
				
				if ( !document.getValue( "Start" ).isNull() ) {
					
					begin = document.dateValue( "Start" );
					
				}				
				
			}
			
			if ( document.getValue( "End" ) != null ) {
						
				if ( !document.getValue( "End" ).isNull() ) {
					
					end = document.dateValue( "End" );
					
				}				
				
			}
			
			if ( begin != null && end != null ) {
			
				// A positive compare means Start lies after End, for example Start one day later
				// than End, which is rejected; equal dates give zero and pass.
				if ( begin.compare( end ) > 0 ) {
					
					view.showDialog( new ViewDialog( (byte) 2, message, (String) null ) );
					return;					
				}								
				
			}
			
			doChart( "ProjectChart", e );
			
		}
		else if (  e.getActionCommand().equals( "PerformProjectEffortUnit" ) || e.getActionCommand().equals( "PerformProjectEffortProject" ) || e.getActionCommand().equals( "PerformProjectEffortUnitSum" ) || e.getActionCommand().equals( "PerformProjectEffortProjectSum" ) ) {
			
			Document document = view.getDocument();
			
			if ( e.getActionCommand().equals( "PerformProjectEffortUnit" ) ) {
				
				String message = application.getCaption( "Chart", "Start and End must be set" );
				
				if (  document.getValue( "End" ).isNull() || document.getValue( "Start" ).isNull() ) {
					
					view.showDialog( new ViewDialog( (byte) 1, message, (String) null ) );
					return;
					
				}
				
				message = application.getCaption( "Error", "Dates of start and end in wrong order" );
				
				DateTime begin = null;
				DateTime end = null;
				
				if ( document.getValue( "Start" ) != null ) {
					
					if ( !document.getValue( "Start" ).isNull() ) {
						
						begin = document.dateValue( "Start" );
						
					}				
					
				}
				
				if ( document.getValue( "End" ) != null ) {
							
					if ( !document.getValue( "End" ).isNull() ) {
						
						end = document.dateValue( "End" );
						
					}				
					
				}
				
				if ( begin != null && end != null ) {
				
					if ( begin.compare( end ) > 0 ) {
						
						view.showDialog( new ViewDialog( (byte) 2, message, (String) null ) );
						return;					
					}								
					
				}				
			}
			
			// Reached by every effort command whose checks, if any, passed.
			doChart( "ProjectChart", e );						
		}
		else if (  e.getActionCommand().equals( "PerformRevenuePlanning" ) ) {
			
			// Same date validation as the employee overview report: both dates must be set and
			// Start must not come after End before charting.
			Document document = view.getDocument();
			String message = application.getCaption( "Chart", "Start and End must be set" );
			
			if (  document.getValue( "End" ).isNull() || document.getValue( "Start" ).isNull() ) {
				
				view.showDialog( new ViewDialog( (byte) 1, message, (String) null ) );
				return;
				
			}
			
			message = application.getCaption( "Error", "Dates of start and end in wrong order" );
			
			DateTime begin = null;
			DateTime end = null;
			
			if ( document.getValue( "Start" ) != null ) {
				
				if ( !document.getValue( "Start" ).isNull() ) {
					
					begin = document.dateValue( "Start" );
					
				}				
				
			}
			
			if ( document.getValue( "End" ) != null ) {
						
				if ( !document.getValue( "End" ).isNull() ) {
					
					end = document.dateValue( "End" );
					
				}				
				
			}
			
			if ( begin != null && end != null ) {
			
				if ( begin.compare( end ) > 0 ) {
					
					view.showDialog( new ViewDialog( (byte) 2, message, (String) null ) );
					return;					
				}								
				
			}			
			
			doChart( "ProjectChart", e );						
		}
	}
	
	
	/**
	 * Charts an economic evaluation only when the input selection starts with a project link, and
	 * with exactly one row if the customization asks for that.
	 */
	public void report_EconomicEvaluation( ActionEvent e, View view ) throws BaseException
	{		
		Application application = view.getApplication();
		// The Projectile component must be registered on the application, or this cast or the
		// later call fails.
		Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
		Document EconomicEvaluationReportConfig = projectile.getCustomization( "EconomicEvaluation" );
		// Without a customization or a non-null "RestrictOneProject" value, any number of selected
		// rows is allowed.
		boolean restrictToOneProject = false;
		
		Document document = view.getDocument();
		ValueList documentCollection = document.collectionValue( "Inputdata" );

		if (  EconomicEvaluationReportConfig != null ) {
			if ( EconomicEvaluationReportConfig.hasValue( "RestrictOneProject" ) ) {
				if ( !EconomicEvaluationReportConfig.getValue( "RestrictOneProject" ).isNull() ) {
					restrictToOneProject = EconomicEvaluationReportConfig.booleanValue( "RestrictOneProject" );
				}
			}
		}
			// Only the first row's link type is checked; an empty collection is rejected with the
			// same message.
			if ( documentCollection.size() != 0 ) {
				if ( !documentCollection.get( 0 ).documentLinkValue().getType().equals( "Project" ) ) {
					view.showError( "Chart", "No projects are selected" );
					return;
				}
			}
			else {
				view.showError( "Chart", "No projects are selected" );
				return;
			}
	
			if ( restrictToOneProject ) {
				// With the restriction on, two or more rows are refused even when the first one is
				// a project.
				if ( documentCollection.size() != 1 || ( documentCollection.size() == 1 && !documentCollection.get( 0 ).documentLinkValue().getType().equals( "Project" ) ) ) {
					view.showError( "Chart", "No project selected" );
					return;
				}
			}
			doChart( "ProjectChart", e );
	}

}
