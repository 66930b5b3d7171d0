/*
 * Portfolio model over the stored portfolio data; its container callbacks ignore added and removed
 * entities.
 */
package de.norvovex.pmkernel.model;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.data.PortfolioData;

public abstract class PortfolioModel extends PortfolioData implements Container {

    @Override
    public void notifyAdd( EntityList list, int index, Entity entity ) {
    }

    @Override
    public void notifyRemove( EntityList list, int index, Entity entity ) {
    }

}
