/*
 * Holds two shared ActionRecipients instances: one that returns no recipients and one that returns
 * the recipients defined on the action.
 */
package de.norvovex.timedAction.recipients;

import de.norvovex.timedAction.ActionRecipients;

public interface Recipients {

  public final static ActionRecipients NO_RECIPIENTS =
    new NoRecipients();

  public final static ActionRecipients RECIPIENTS_AS_DEFINED =
    new RecipientsAsDefined();
}
