/*
 * Renders a list of project entities as a Gantt image: a caption legend on the left, a time scale
 * header, and one row per shown entity with planned bars, tracked bars, milestone symbols and
 * dependency links. draw makes four passes over the inherited entities list. They measure
 * captions, draw the legend and image-map areas, collect the date range while caching tracked
 * periods, then feed lines, symbols and links into a TimeLines that paints them. Each draw clears
 * and refills entitiesByLine, so getEntity answers for the most recent draw only.
 * showInteractiveHandles must be set before draw to take effect.
 */
package de.norvovex.gantt.chart;

import com.infodesire.v20.chart.ImageMaker;
import com.infodesire.v20.chart.TimeLines;
import com.infodesire.v20.chart.TimeScale;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.GraphicsUtils;
import com.infodesire.v20.util.ImageMap;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;

import de.norvovex.gantt.GanttChart;
import de.norvovex.gantt.GanttColors;
import de.norvovex.gantt.impl.AbstractGantt;
import de.norvovex.pmkernel.Deadline;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectTiming;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entities, configuration and translator come from AbstractGantt; the state added here is the
 * interactive-handles flag and the line-to-entity map that draw fills.
 */
public class GanttChartImpl
  extends AbstractGantt
  implements GanttChart {

// ----------------------------------------------------------------------------
//
// I M A G E
//
// ----------------------------------------------------------------------------
  
  /**
   * Create a picture of a gantt chart.
   * 
   * @param startDate The left-most date to show. If null it will be
   *  auto-calculated using the min date of all entities. 
   * @param endDate The right-most date to show. If null it will be
   *  auto-calculated using the max date of all entities.
   * @param w The overall width of the picture.
   * @param textHeight The height of the text.
   * @param imageMap The image map that will be filled for interactive handling,
   *  or null.
   * @return The picture.
   */
  public Image draw( Date startDate, Date endDate,
                     int w, int textHeight, ImageMap imageMap ) {

    // row height can be scaled up
    int rowHeight = (int) ( 1.0d * textHeight );
    // Cleared first so getEntity never returns a row from an earlier draw; the time-line pass
    // below refills it.
    entitiesByLine.clear();
    
    // ------------------------------------------------------------------------
    // Prepare font and image
    // ------------------------------------------------------------------------
    
    String fontName = System.getProperty( "DefaultGraphicsFont" );
    // The DefaultGraphicsFont system property overrides the font family; without it the logical
    // Java font Dialog is used.
    if( fontName == null ) fontName = "Dialog";
    FontMetrics fontMetrics = GraphicsUtils.findFont
      ( fontName, textHeight, Font.PLAIN );
    FontMetrics fontMetricsBold = GraphicsUtils.findFont
      ( fontName, textHeight, Font.BOLD );
    // First pass: count the shown entities and find the widest caption, measuring projects in bold
    // because they are drawn bold.
    int legendWidth = 0;
    int displayedEntityCount = 0;
    for( int i = 0; i < entities.size(); i++ ) {
      Entity entity = (Entity) entities.get( i );
      if( showEntity( entity ) ) {
        displayedEntityCount++;
        String caption = entity.getCaption( false );
        int captionLength = 0;
        if( entity.getEntityType() == EntityType.PROJECT ) {
          captionLength = fontMetricsBold.stringWidth( caption );
        } else {
          captionLength = fontMetrics.stringWidth( caption );
        }
        if( captionLength > legendWidth ) legendWidth = captionLength;
      }
    }
    // Adds the same 5 px offset at which captions are drawn, so the widest caption fits inside the
    // legend.
    legendWidth += 5;
    // The image is at least 400 px wide and the legend is capped at w-200, leaving the time area
    // at least 200 px; e.g. w=300 with a 350 px caption gives w=400 and legendWidth=200.
    if( w < 400 ) w = 400;
    if( legendWidth > w-200 ) legendWidth = w-200;
    // With the 1.0 factor above, rowHeight already equals textHeight; this keeps rows no shorter
    // than the text if that factor changes.
    if( textHeight > rowHeight ) rowHeight = textHeight;

    
    // entity rows plus the time scale header
    int h = displayedEntityCount * rowHeight +4*textHeight + 1;
    // Height is one row per shown entity, plus the 4*textHeight header band, plus one pixel; e.g.
    // 10 entities at textHeight 12 give 120+48+1=169.
    ImageMaker imageMaker = new ImageMaker();
    imageMaker.createImage( w, h );
    imageMaker.setColor( Color.black );
    if( fontMetrics != null ) imageMaker.setFont( fontMetrics.getFont() );

    // Second pass: row i spans y from 4*textHeight+i*rowHeight, and the caption baseline
    // 5*textHeight+i*rowHeight-1 sits one pixel above that row's bottom while rowHeight equals
    // textHeight.
    int index = 0;
    for( int i = 0; i < entities.size(); i++ ) {
      Entity entity = (Entity) entities.get( i );
      if( showEntity( entity ) ) {
        String caption = entity.getCaption( false );
        if( entity.getEntityType() == EntityType.PROJECT ) {
          imageMaker.setFont( fontMetricsBold.getFont() );
        } else {
          imageMaker.setFont( fontMetrics.getFont() );
        }
        imageMaker.drawString( caption,
                               5, 5*textHeight+index*rowHeight-1 );
        if( imageMap != null ) {
          // With interactive handles on, only the legend cell maps to the entity; otherwise the
          // whole row width does.
          if( showInteractiveHandles )
            imageMap.add( new Rectangle( 0, 4*textHeight+index*rowHeight,
                                         legendWidth, rowHeight), entity ); 
          else
            imageMap.add( new Rectangle( 0, 4*textHeight+index*rowHeight,
                                         w, rowHeight), entity );
        }
        index++;
      }
    }
    
    // One bordered legend cell per shown row, using the count from the first pass.
    for( int i = 0; i < displayedEntityCount; i++ ) {
      imageMaker.drawRect( 0, 4*textHeight + i*rowHeight, legendWidth, rowHeight );
    }
    
    // Whites out everything right of the legend at full height before the scale and lines are
    // drawn there; the legend already drawn is untouched.
    imageMaker.setColor( Color.white );
    imageMaker.fillRect( legendWidth, 0, w-legendWidth, h );
    imageMaker.setColor( Color.black );

    // ------------------------------------------------------------------------
    // Get end and start date of time scale
    // ------------------------------------------------------------------------

    Date earliest = null;
    Date latest = null;
    
    // Holds each process or job's first-to-last tracking period so the time-line pass reuses it
    // instead of searching the tracking again; entities lacking either date get no entry.
    Map trackedPeriodsCache = new HashMap();
    
    // Third pass: widen the earliest/latest range by the dates that will be drawn; planned dates
    // count only with showPlanned, tracked ones only with showTracked.
    for( int i = 0; i < entities.size(); i++ ) {
      Entity entity = (Entity) entities.get( i );
      if( showEntity( entity ) ) {
        Date date1p = null;
        Date date1t = null;
        Date date2p = null;
        Date date2t = null;
        if( entity.getEntityType() == EntityType.PROJECT ) {
          // Projects contribute only planned dates; no tracked dates are read for them.
          if( configuration.getShowPlanned() ) {
            date1p = ((Project) entity).getProjectBeginDatePlanning();
            date2p = ((Project) entity).getProjectEndDatePlanning();
          }
        } else if( entity.getEntityType() == EntityType.PROCESS ) {
          if( configuration.getShowPlanned() ) {
            date1p = ((de.norvovex.pmkernel.Process) entity).getBeginDatePlanning();
            date2p = ((de.norvovex.pmkernel.Process) entity).getEndDatePlanning();
          }
          if( configuration.getShowTracked() ) {
            date1t = ((de.norvovex.pmkernel.Process) entity).findFirstTracking();
            date2t = ((de.norvovex.pmkernel.Process) entity).findLastTracking();
            if( date1t != null && date2t != null ) {
              trackedPeriodsCache.put( entity, new TimePeriod( date1t, date2t ) );
            }
          }
        } else if( entity.getEntityType() == EntityType.JOB ) {
          if( configuration.getShowPlanned() ) {
            date1p = ((Job) entity).getBeginDatePlanning();
            date2p = ((Job) entity).getEndDatePlanning();
          }
          if( configuration.getShowTracked() ) {
            date1t = ((Job) entity).findFirstTracking();
            date2t = ((Job) entity).findLastTracking();
            if( date1t != null && date2t != null ) {
              trackedPeriodsCache.put( entity, new TimePeriod( date1t, date2t ) );
            }
          }
        } else if( entity.getEntityType() == EntityType.MILESTONE ) {
          // A milestone's own date counts whatever showPlanned says; with showTracked, its
          // deadlines' milestone dates give the tracked span.
          date1p = ((Milestone) entity).getDate();
          if( configuration.getShowTracked() ) {
            Date earliestDeadline = null;
            Date latestDeadline = null;
            EntityList deadlines = ((Milestone) entity).getDeadlines();
            for( int d = 0; d < deadlines.size(); d++ ) {
              Deadline deadline = (Deadline) deadlines.get( d );
              earliestDeadline = DateUtils.getMin
                ( earliestDeadline, deadline.getMilestoneDate() );
              latestDeadline = DateUtils.getMax
                ( latestDeadline, deadline.getMilestoneDate() );
            }
            date1t = earliestDeadline;
            date2t = latestDeadline;
          }
        }
        // DateUtils.getMin and getMax fold the running bound with this entity's dates, starting
        // from null.
        earliest = DateUtils.getMin( earliest, date1p, date1t );
        latest = DateUtils.getMax( latest, date2p, date2t );
      }
    }
    // A caller's date wins; otherwise the found bound is used, and the current time if no shown
    // entity supplied any date.
    if( startDate == null ) {
      startDate = earliest == null ? new DateTime().getTime() : earliest;
    }
    if( endDate == null ) {
      endDate = latest == null ? new DateTime().getTime() : latest;
    }

    DateTime start = new DateTime( startDate );
    DateTime end = new DateTime( endDate );
    // The end moves one day later, so the scale reaches a full day past endDate.
    end.add( Calendar.DAY_OF_MONTH, 1 );

    // ------------------------------------------------------------------------
    // Create time scale
    // ------------------------------------------------------------------------

    new TimeScale
      ( translator, imageMaker,
        start, end,
        legendWidth, 0, w-legendWidth, 4*textHeight );
    // The TimeScale above gets the header band right of the legend and is not kept, so its work is
    // done in its constructor; TimeLines gets the area below, one line per shown entity.
    TimeLines chart = new TimeLines
      ( imageMaker, start, end,
        legendWidth, 4*textHeight, w-legendWidth, h-4*textHeight, configuration.getShowDates() );
    chart.setShowExtraText( configuration.getShowEmployees() );
    chart.setShowInteractiveHandles( showInteractiveHandles );
    chart.setDateCoordinateMode( (byte) 1 );
    chart.setLinesCount( displayedEntityCount );
    
    // ------------------------------------------------------------------------
    // Draw time lines
    // ------------------------------------------------------------------------

    Set displayedTimings = new HashSet();
    
    // Fourth pass builds the items: TimeLines lines are numbered from 1 (index+1), while
    // entitiesByLine keys are 0-based rows.
    index = 0;
    for( int i = 0; i < entities.size(); i++ ) {
      Entity entity = (Entity) entities.get( i );
      // Stored for every entity before the visibility check; since index only advances for shown
      // entities, a hidden entity's entry is replaced by the next shown one.
      entitiesByLine.put( new Integer( index ), entity );
      if( showEntity( entity ) ) {
        
        // Links below name their ends by EntityAddress, so this key ties them to the lines and
        // symbols added for this entity.
        EntityAddress key = new EntityAddress( entity );
        
        DateTime plannedStart = null;
        DateTime plannedEnd = null;
        DateTime trackedStart = null;
        DateTime trackedEnd = null;
        // Planned dates are read again because the third pass kept only the overall bounds.
        if( entity.getEntityType() == EntityType.PROJECT ) {
          plannedStart = new DateTime( ((Project) entity).getProjectBeginDatePlanning() );
          plannedEnd = new DateTime( ((Project) entity).getProjectEndDatePlanning() );
        } else if( entity.getEntityType() == EntityType.PROCESS ) {
          plannedStart = new DateTime( ((de.norvovex.pmkernel.Process) entity).getBeginDatePlanning() );
          plannedEnd = new DateTime( ((de.norvovex.pmkernel.Process) entity).getEndDatePlanning() );
        } else if( entity.getEntityType() == EntityType.JOB ) {
          plannedStart = new DateTime( ((Job) entity).getBeginDatePlanning() );
          plannedEnd = new DateTime( ((Job) entity).getEndDatePlanning() );
        } else if( entity.getEntityType() == EntityType.MILESTONE ) {
          plannedStart = new DateTime( ((Milestone) entity).getDate() );
        }
        // Tracked bounds come from the cache, so they are null when showTracked is off or the
        // tracking lacks a first or last date.
        TimePeriod trackedPeriod = (TimePeriod) trackedPeriodsCache.get( entity );
        trackedStart = trackedPeriod == null ? null : trackedPeriod.getStart();
        trackedEnd = trackedPeriod == null ? null : trackedPeriod.getEnd();

        if( configuration.getShowPlanned() ) {
          
          // Projects never set these, so no links start from project rows and both loops below are
          // skipped.
          EntityList outgoingJL = null;
          EntityList incomingJL = null;
          
          if( entity.getEntityType() == EntityType.PROJECT ) {
            if( configuration.getShowProjects() ) {
              // Project bars carry no breaks or extra text.
              chart.add( new TimeLines.Line
                ( key, index+1, plannedStart, plannedEnd,
                  GanttColors.PLANNED_PROJECT, 3 ) );
            }
          } else if( entity.getEntityType() == EntityType.PROCESS ) {
            if( configuration.getShowProcesses() ) {
              TimeLines.Line line = new TimeLines.Line
                ( key, index+1, plannedStart, plannedEnd,
                  GanttColors.PLANNED_JOB, 0 );
              TimePeriods breaks = ((de.norvovex.pmkernel.Process) entity).getBreaks();
              for( int b = 0; b < breaks.size(); b++ ) {
                line.addBreak( breaks.get( b ) );
              }
              // A process's extra text lists the employee captions of all its jobs, joined by
              // comma and space.
              if( configuration.getShowEmployees() ) {
                List employeeList = new ArrayList();
                EntityList jobs = ((de.norvovex.pmkernel.Process) entity).getJobs();
                for( int j = 0; j < jobs.size(); j++ ) {
                  employeeList.add( ((Job) jobs.get( j )).getEmployee().getCaption( false ) );
                }
                line.setExtraText( CollectionUtils.toString( employeeList, ", " ) );
              }
              chart.add( line );
              if( configuration.getShowLinks() ) {
                incomingJL = ((de.norvovex.pmkernel.Process) entity).getIncomingTimings();
                outgoingJL = ((de.norvovex.pmkernel.Process) entity).getOutgoingTimings();
              } 
            }
          } else if( entity.getEntityType() == EntityType.JOB ) {
            if( configuration.getShowJobs() ) {
              TimeLines.Line line = new TimeLines.Line
                ( key, index+1, plannedStart, plannedEnd,
                  GanttColors.PLANNED_JOB, 0 );
              TimePeriods breaks = ((Job) entity).getBreaks();
              for( int b = 0; b < breaks.size(); b++ ) {
                line.addBreak( breaks.get( b ) );
              }
              if( configuration.getShowEmployees() ) {
                line.setExtraText( ((Job) entity).getEmployee().getCaption( false ) );
              }
              chart.add( line );
              if( configuration.getShowLinks() ) {
                // A job shows the timings of its process, so its row links to the same entities as
                // the process row.
                incomingJL = ((Job) entity).getProcess().getIncomingTimings();
                outgoingJL = ((Job) entity).getProcess().getOutgoingTimings();
              }
            } 
          } else if( entity.getEntityType() == EntityType.MILESTONE ) {
            if( configuration.getShowMilestones() ) {
              TimeLines.Symbol symbol = new TimeLines.Symbol
                ( key, index+1, plannedStart, GanttColors.PLANNED_MILESTONE, 10 );
              if( configuration.getShowEmployees() ) {
                symbol.setExtraText( ((Milestone) entity).getEmployee().getCaption( false ) );
              }
              chart.add( symbol );
              if( configuration.getShowLinks() ) {
                incomingJL = ((Milestone) entity).getIncomingTimings();
                outgoingJL = ((Milestone) entity).getOutgoingTimings();
              }
            }
          }

          // displayedTimings ensures each ProjectTiming is handled once per draw, though it is
          // both outgoing at its source and incoming at its target; the first row to reach it
          // draws it.
          if( configuration.getShowLinks() ) {
            for( int in = 0; incomingJL != null && in < incomingJL.size(); in++ ) {
              ProjectTiming jl = (ProjectTiming) incomingJL.get( in );
              if( ! displayedTimings.contains( jl ) ) {
                displayedTimings.add( jl );
                Entity source = jl.getSource();
                EntityAddress othersKey = new EntityAddress( source );
                String projectOrder = jl.getProjectOrder();
                // The project order string picks the link style; any string other than these four
                // adds no link.
                if( projectOrder.equals( "EndStart" ) ) {
                  chart.add( new TimeLines.Link
                    ( othersKey, key, 23 ) );
                } else if( projectOrder.equals( "EndEnd" ) ) {
                  chart.add( new TimeLines.Link
                    ( othersKey, key, 24 ) );
                } else if( projectOrder.equals( "StartStart" ) ) {
                  chart.add( new TimeLines.Link
                    ( othersKey, key, 21 ) );
                } else if( projectOrder.equals( "StartEnd" ) ) {
                  chart.add( new TimeLines.Link
                    ( othersKey, key, 22 ) );
                }
                // When the source is a process and jobs are shown, the same link is also drawn
                // from each of its jobs, so it reaches the job rows too.
                if( source.getEntityType() == EntityType.PROCESS ) {
                  if( configuration.getShowJobs() ) {
                    EntityList jobs = ((de.norvovex.pmkernel.Process) source).getJobs();
                    for( int j = 0; j < jobs.size(); j++ ) {
                      Job sourceJob = (Job) jobs.get( j );
                      othersKey = new EntityAddress( sourceJob );
                      if( projectOrder.equals( "EndStart" ) ) {
                        chart.add( new TimeLines.Link
                          ( othersKey, key, 23 ) );
                      } else if( projectOrder.equals( "EndEnd" ) ) {
                        chart.add( new TimeLines.Link
                          ( othersKey, key, 24 ) );
                      } else if( projectOrder.equals( "StartStart" ) ) {
                        chart.add( new TimeLines.Link
                          ( othersKey, key, 21 ) );
                      } else if( projectOrder.equals( "StartEnd" ) ) {
                        chart.add( new TimeLines.Link
                          ( othersKey, key, 22 ) );
                      }
                    }
                  }
                }
              }
            }
            // Outgoing timings mirror the incoming case, with this entity as the link's start and
            // the target, or each job of a target process, as its end.
            for( int in = 0; outgoingJL != null && in < outgoingJL.size(); in++ ) {
              ProjectTiming jl = (ProjectTiming) outgoingJL.get( in );
              if( ! displayedTimings.contains( jl ) ) {
                displayedTimings.add( jl );
                Entity target = jl.getTarget();
                EntityAddress othersKey = new EntityAddress( target );
                String projectOrder = jl.getProjectOrder();
                if( projectOrder.equals( "EndStart" ) ) {
                  chart.add( new TimeLines.Link
                    ( key, othersKey, 23 ) );
                } else if( projectOrder.equals( "EndEnd" ) ) {
                  chart.add( new TimeLines.Link
                    ( key, othersKey, 24 ) );
                } else if( projectOrder.equals( "StartStart" ) ) {
                  chart.add( new TimeLines.Link
                    ( key, othersKey, 21 ) );
                } else if( projectOrder.equals( "StartEnd" ) ) {
                  chart.add( new TimeLines.Link
                    ( key, othersKey, 22 ) );
                }
                if( target.getEntityType() == EntityType.PROCESS ) {
                  if( configuration.getShowJobs() ) {
                    EntityList jobs = ((de.norvovex.pmkernel.Process) target).getJobs();
                    for( int j = 0; j < jobs.size(); j++ ) {
                      Job targetJob = (Job) jobs.get( j );
                      othersKey = new EntityAddress( targetJob );
                      if( projectOrder.equals( "EndStart" ) ) {
                        chart.add( new TimeLines.Link
                          ( key, othersKey, 23 ) );
                      } else if( projectOrder.equals( "EndEnd" ) ) {
                        chart.add( new TimeLines.Link
                          ( key, othersKey, 24 ) );
                      } else if( projectOrder.equals( "StartStart" ) ) {
                        chart.add( new TimeLines.Link
                          ( key, othersKey, 21 ) );
                      } else if( projectOrder.equals( "StartEnd" ) ) {
                        chart.add( new TimeLines.Link
                          ( key, othersKey, 22 ) );
                      }
                    }
                  }
                }
              }
            }
          }
        }

        // Tracked items are gated only by showTracked, not by the per-type flags checked for
        // planned items.
        if( configuration.getShowTracked() ) {
          if( entity.getEntityType() == EntityType.PROCESS
              || entity.getEntityType() == EntityType.JOB ) {
            // For a process or job with no cached period, this line gets null dates.
            chart.add( new TimeLines.Line
              ( key, index+1, trackedStart, trackedEnd,
                GanttColors.TRACKED_JOB, 1 ) );
          } else if( entity.getEntityType() == EntityType.MILESTONE ) {
            // Every deadline becomes a symbol on this row at its milestone date.
            EntityList deadlines = ((Milestone) entity).getDeadlines();
            for( int d = 0; d < deadlines.size(); d++ ) {
              Deadline deadline = (Deadline) deadlines.get( d );
              // the last deadline gets its own symbol
              int symbol = d == deadlines.size()-1
                         ? 11
                         : 12;
              chart.add( new TimeLines.Symbol
                ( key, index+1, new DateTime( deadline.getMilestoneDate() ),
                  GanttColors.TRACKED_MILESTONE, symbol ) );
            }
          }
        }
        
        // Advances only for shown entities, keeping rows and line numbers consecutive.
        index++;

      }
    }
    
    // ------------------------------------------------------------------------
    // Draw
    // ------------------------------------------------------------------------

    chart.draw( imageMap );
    // chart.draw has painted all collected items over the white time area by this point.
    return imageMaker.getImage();
    
  }
  
// ----------------------------------------------------------------------------
//
// R E N D E R I N G
//
// ----------------------------------------------------------------------------
  
  private boolean showInteractiveHandles = false;
  
  public boolean getShowInteractiveHandles() {
    return showInteractiveHandles;
  }
  
  /**
   * Read by draw for the image-map areas and passed to TimeLines, so a change takes effect on the
   * next draw.
   */
  public void setShowInteractiveHandles( boolean b ) {
    this.showInteractiveHandles = b;
  }
  
// ----------------------------------------------------------------------------
//
// E N T I T I E S
//
// ----------------------------------------------------------------------------
  
  private Map entitiesByLine = new HashMap();
  
  /**
   * line is the 0-based row from the last draw; null before any draw or for a line with no entry.
   */
  public Entity getEntity( int line ) {
    return (Entity) entitiesByLine.get( new Integer( line ) );
  }
  
}
