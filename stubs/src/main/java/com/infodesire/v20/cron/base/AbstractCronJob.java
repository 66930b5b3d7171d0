// Stand-in for the host framework's AbstractCronJob: written from the callers in both parts.
package com.infodesire.v20.cron.base;

public class AbstractCronJob {

}
