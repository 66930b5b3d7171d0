/*
 * Server component interface that returns a prefix for a given key and a private-vehicle value.
 */
package de.norvovex.modules.datev;

import com.infodesire.v20.application.components.ServerComponent;

public interface LexwareConfig extends ServerComponent {

    public String getPrefix(String key);
    public String getPrivateVehicle();

}
