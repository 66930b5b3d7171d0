package de.norvovex.pmkernel.simple;

import de.norvovex.pmkernel.model.ProcessModel;

/**
 * A process held in memory: its values stay in the fields of ProcessData, and the subclass
 * decides where they come from and go to (for ProcessDocument, the jobs of the process).
 */
public abstract class ProcessSimple extends ProcessModel {

}
