// Stand-in for the host framework's Ballot: written from the callers in both parts.
package com.infodesire.v20.workflow;

public class Ballot {

}
