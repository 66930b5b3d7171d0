// Stand-in for the host framework's CollectedMails: written from the callers in both parts.
package com.infodesire.v20.timedaction;

public class CollectedMails {

}
