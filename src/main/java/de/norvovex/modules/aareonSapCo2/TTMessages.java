package de.norvovex.modules.aareonSapCo2;

import com.infodesire.v20.message.MessageQueue;

/**
 * Messages with topic "TimeTracking".
 *
 */
public interface TTMessages extends MessageQueue {
	
}
