// Stand-in for the host framework's AbstractCronJob: base of the jobs the host's cron (Quartz)
// runs; a job can be interrupted, and runOnce runs one now through a Quartz scheduler.
package com.infodesire.v20.cron.base;

import org.quartz.InterruptableJob;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.KeyMatcher;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

public abstract class AbstractCronJob implements InterruptableJob {

  private volatile boolean interrupted;

  public void interrupt() {
    interrupted = true;
  }

  public boolean isInterrupted() {
    return interrupted;
  }

  /** Asks the VM to free memory between the steps of a long job. */
  protected void freemem() {
    System.gc();
  }

  /** Runs the job class once now with the given job data and waits until it has run. */
  public static void runOnce( Class<? extends AbstractCronJob> jobClass, Map<String, Object> data )
    throws SchedulerException, JobExecutionException, InterruptedException {
    Properties properties = new Properties();
    properties.setProperty( StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "cron-" + jobClass.getSimpleName() + "-" + System.nanoTime() );
    properties.setProperty( StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool" );
    properties.setProperty( "org.quartz.threadPool.threadCount", "1" );
    properties.setProperty( StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore" );
    Scheduler scheduler = new StdSchedulerFactory( properties ).getScheduler();
    try {
      JobDetail job = JobBuilder.newJob( jobClass ).usingJobData( new JobDataMap( data == null ? new java.util.HashMap<String, Object>() : data ) ).build();
      final CountDownLatch done = new CountDownLatch( 1 );
      final JobExecutionException[] failure = new JobExecutionException[1];
      scheduler.getListenerManager().addJobListener( new JobListener() {

        public String getName() {
          return "runOnce";
        }

        public void jobToBeExecuted( JobExecutionContext context ) {
        }

        public void jobExecutionVetoed( JobExecutionContext context ) {
          done.countDown();
        }

        public void jobWasExecuted( JobExecutionContext context, JobExecutionException exception ) {
          failure[0] = exception;
          done.countDown();
        }

      }, KeyMatcher.keyEquals( job.getKey() ) );
      scheduler.scheduleJob( job, TriggerBuilder.newTrigger().startNow().build() );
      scheduler.start();
      done.await();
      if( failure[0] != null ) {
        throw failure[0];
      }
    }
    finally {
      scheduler.shutdown( true );
    }
  }

}
