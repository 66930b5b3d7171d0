// Stand-in for the host framework's InstantiatingComponent: marks a component whose construction is
// the action (the host builds a new one each time it is asked for, e.g. for a "pico:" command).
package com.infodesire.v20.application.components;

public interface InstantiatingComponent {

}
