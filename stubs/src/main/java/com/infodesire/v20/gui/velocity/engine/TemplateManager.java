// Stand-in for the host framework's TemplateManager: the Velocity template engine of the servlet layer (a
// component found by type); the stand-in's calendar renderer only receives it.
package com.infodesire.v20.gui.velocity.engine;

public class TemplateManager {
}
