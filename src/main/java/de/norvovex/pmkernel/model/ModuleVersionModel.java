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
        int result;
        if ( thisD == null )
            result = otherD == null ? 0 : 1;
        else if ( otherD == null )
            result = -1;
        else
            result = thisD.compareTo( otherD );
        // Bei gleichem Datum trennt die Id verschiedene Versionen, sonst behielte SortedSet nur eine.
        return result != 0 ? result : String.valueOf( getId () ).compareTo( String.valueOf( other.getId () ) );
    }
    
}
