// Stand-in for the host framework's PersonDayTime: written from the callers in both parts.
package com.infodesire.v20.util.time;

public class PersonDayTime {

}
