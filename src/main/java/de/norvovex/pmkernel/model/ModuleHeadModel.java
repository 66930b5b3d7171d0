/*
 * Adds module-tree traversal and version lookup to the stored module head data. findSubModulesDeep
 * gathers the module and everything beneath it into the caller's list. Both version lookups walk
 * getVersions() in its sorted order and stop at the first version that has no release date.
 */
package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.DocumentValidity;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.ModuleHead;
import de.norvovex.pmkernel.ModuleVersion;
import de.norvovex.pmkernel.data.ModuleHeadData;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public abstract class ModuleHeadModel extends ModuleHeadData implements Container {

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
    /** 
     * Ermittelt diese ModuleHead-Instanz und die von ihr abhängigen
     * Submodule und deren Subs etc. 
     * @param list Ergebnismenge
     */
    @Override
    public void findSubModulesDeep( List list ) {
        // The traversal is pre-order: this head is added before its sub-modules, and each
        // sub-module recurses into its own.
        list.add( this );
        EntityList subs = getSubModules ();
        for( int i = 0; i < subs.size (); i++ ) {
            ModuleHead sub = (ModuleHead)subs.getEntity( i );
            sub.findSubModulesDeep( list );
        }
    }

    @Override
    public ModuleVersion findCurrentReleaseVersion(){
        // Finde letzte Version vor der ersten Version ohne ReleaseDate oder null
        SortedSet allVersions = getVersions ();
        Iterator iterator = allVersions.iterator ();
        
        ModuleVersion result = null;
        // The result is the last released version before the first unreleased one, and released
        // versions after that gap are ignored. For example, versions 1 and 2 released, 3
        // unreleased and 4 released give 2. An empty set, or an unreleased first version, gives
        // null.
        while( iterator.hasNext () ) {
            ModuleVersion version = (ModuleVersion)iterator.next ();
            if( version.getReleaseDate () == null )
                break;
            result = version;
        }
        
        return result;
    }
    
    @Override
    public ModuleVersion findCurrentDeveloperVersion(){
        // Finde erste Version ohne ReleaseDate oder null
        SortedSet allVersions = getVersions ();
        Iterator iterator = allVersions.iterator ();
        
        // In the same example this returns 3. It returns null when every version has a release
        // date.
        while( iterator.hasNext () ) {
            ModuleVersion version = (ModuleVersion)iterator.next ();
            if( version.getReleaseDate () == null )
                return version;
        }
        return null;
    }
    
}
