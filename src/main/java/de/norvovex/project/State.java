package de.norvovex.project;

import com.infodesire.v20.document.Document;

/**
 * A state report of a project. Its rights follow the project.
 */
public class State extends DirectProjectDependant {

	public State( Document bobData ) {
		super( bobData );
	}

}
