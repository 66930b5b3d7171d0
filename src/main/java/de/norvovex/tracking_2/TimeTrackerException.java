package de.norvovex.tracking_2;

import com.infodesire.v20.util.BaseException;

/**
 * TimeTracker exception.<br>
 */
public class TimeTrackerException extends BaseException {

}
