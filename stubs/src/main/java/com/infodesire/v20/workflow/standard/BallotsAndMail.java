// Stand-in for the host framework's BallotsAndMail: written from the callers in both parts.
package com.infodesire.v20.workflow.standard;

public class BallotsAndMail {

}
