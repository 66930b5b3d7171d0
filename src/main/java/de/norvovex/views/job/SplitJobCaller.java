package de.norvovex.views.job;

/**
 * Whoever opens a SplitJob view and wants to know when the split has changed the jobs, e.g. to
 * reload and redisplay its own data.
 */
public interface SplitJobCaller {

  /** Called after SplitJob has saved changed jobs. */
  public void dataHasChanged();

}
