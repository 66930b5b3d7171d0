// Stand-in for the host framework's TemplateManager: written from the callers in both parts.
package com.infodesire.v20.gui.velocity.engine;

public class TemplateManager {

}
