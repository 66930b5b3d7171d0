// Stand-in for the host framework's ActionManager: written from the callers in both parts.
package com.infodesire.v20.application;

public class ActionManager {

}
