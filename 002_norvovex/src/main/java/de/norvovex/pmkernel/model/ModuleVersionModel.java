package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.ModuleVersion;
import de.norvovex.pmkernel.data.ModuleVersionData;

import java.util.Date;

public abstract class ModuleVersionModel extends ModuleVersionData implements Container, Comparable {

    @Override
    public void notifyAdd( EntityList list, int index, Entity entity ) {
    }

    @Override
    public void notifyRemove( EntityList list, int index, Entity entity ) {
    }

    @Override
    public DocumentValidity checkValid() {
        return null;
    }

    
    // Methoden
    /** Prüft, ob dies die aktuelle Versionen eines Moduls ist. */
    @Override
    public boolean isCurrentTargetVersion () {
        return false;
    }

    /** Findet die Version des Moduls, die nach dieser Version erscheinen soll. */
    @Override
    public ModuleVersion nextVersion () {
        return null;
    }

    /**
     * Objekte sind nach ihrem Versionsdatum sortiert.
     * So wird gewährleistet, dass SortedSet nach Datum sortiert.
     * 
     * <p>enthält eine Referenz auf null, wird dieses Objekt als größer eingestuft.
     */
    @Override
    public int compareTo( Object o ) {
        ModuleVersion other = (ModuleVersion)o;
        Date thisD = getVersionDate ();
        Date otherD = other.getVersionDate ();
        if ( thisD == null )
            return 1;
        if ( otherD == null )
            return -1;
        return thisD.after( otherD ) ? 1 : -1;
    }
    
}
