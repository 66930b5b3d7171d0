package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;

/**
 * wrapper for resource usages
 */
public class ResourceUsage {

    protected Projectile projectile;
    protected Document resourceUsage;


    /**
     * constructor
     */
    public ResourceUsage( Document resourceUsage ) {
	this.resourceUsage = resourceUsage;
	// The Projectile component is looked up from application data under the key "Projectile".
	projectile  = (Projectile) resourceUsage.getApplication().getData( "Projectile" );
    }


    /**
     * returns resource item used by this resource usage
     */
    public Document getResourceItem() {
	// The resource item comes from the Type link. The method returns null when Type is empty or
	// the item cannot be read.
	Value value = resourceUsage.getValue("Type");
	if ( value == null || value.isNull() ) {
	    return null;
	}
	else {
	    DocumentLink link = value.documentLinkValue();

	    Document doc = null;
            Application app = resourceUsage.getApplication();
	    try {
		doc = (Document)app.getDocument(link);
	    }
	    catch ( AccessException ex ) {
		app.handleException(ex);
	    }
	    catch ( DataNotFoundException ex ) {
		app.handleException(ex);
	    }

	    return doc;
	}
    }


    /**
     * returns project document directly by invoking the project link
     * instead of using the projectile getRootProject method. This
     * method can work in admin mode.
     */
    public Document getProject() {
	// The default keeps access control on.
	return getProject(true);
    }

    /**
     * returns project document directly by invoking the project link
     * instead of using the projectile getRootProject method. This
     * method can work in admin mode.
     */
    public Document getProject(boolean useAccessControl) {
      	Value value = resourceUsage.getValue("Project");
	if ( value == null || value.isNull() ) {
	    return null;
	}
	else {
	    DocumentLink link = value.documentLinkValue();
            // false lets admin-mode callers read the project regardless of user rights. The flag
            // stays set on this link.
            link.setAccessControl(useAccessControl);

	    Document doc = null;
            Application app = resourceUsage.getApplication();
	    try {
		doc = (Document)app.getDocument(link);
	    }
	    catch ( AccessException ex ) {
		app.handleException(ex);
	    }
	    catch ( DataNotFoundException ex ) {
		app.handleException(ex);
	    }

	    return doc;
	}
    }


    /**
     * get price for this resource usage. This can depend on internal or
     * external wf. The prices are given for all resource usages, internal and
     * external and is returned in a double array.
     *
     * @return the return value is a double array [ pInternal pExternal ]
     */
    public double[] getPrices( boolean internal ) {
        return getPrices(internal, false);
    }


    /**
     * get price or rates, depending on hourlyPricesOnly, for this resource
     * usage. This can depend on internal or external wf. The prices are given
     * for all resource usages, internal and external and is returned in a
     * double array.
     *
     * @return the return value is a double array [ pInternal pExternal ]
     */
    public double[] getPrices( boolean internal, boolean hourlyPricesOnly ) {
	// result[0] is the internal value and result[1] the external value.
	double[] result = new double[2];

	// determine timespan
	double hours = 0;
	// Internal prices use DurationOfUse and external prices use ActualTime. A missing value counts
	// as 0 hours, so the priced amounts are 0.
	if ( internal ) {
	    if ( resourceUsage.getValue( "DurationOfUse" ) == null || resourceUsage.getValue( "DurationOfUse" ).isNull() ) {
		hours = 0.0;
	    }
	    else {
		hours = resourceUsage.doubleValue( "DurationOfUse" );
	    }
	}
	else {
	    if ( resourceUsage.getValue( "ActualTime" ) == null || resourceUsage.getValue( "ActualTime" ).isNull() ) {
		hours = 0.0;
	    }
	    else {
		hours = resourceUsage.doubleValue( "ActualTime" );
	    }

	}

	// determine prices and rates
	Document resourceItem = null;
	resourceItem = getResourceItem();
	// the resource item may not be accessible; the prices stay 0 then
	double intern = 0;
	double extern = 0;
	// With no resource item, both rates stay 0.
	if ( resourceItem != null ) {
	    if ( resourceItem.getValue( "PriceInternal" ) == null || resourceItem.getValue( "PriceInternal" ).isNull() ) {
		intern = 0.0;
	    }
	    else {
		intern = resourceItem.doubleValue( "PriceInternal" );
	    }
	    if ( resourceItem.getValue( "PriceExternal" ) == null || resourceItem.getValue( "PriceExternal" ).isNull() ) {
		extern = 0.0;
	    }
	    else {
		extern = resourceItem.doubleValue( "PriceExternal" );
	    }
	}

	// For example, PriceInternal 80 with DurationOfUse 2.5 gives result[0] = 200. With
	// hourlyPricesOnly, the hours are ignored and 80 is returned.
	if(!hourlyPricesOnly){
            result[0] = intern * hours;
            result[1] = extern * hours;
	}else{
            result[0] = intern;
            result[1] = extern;
	}

	return result;
    }


    /**
     * invoked to force a change in this resource usage; the change is
     * passed on to its project
     */
   public void hasChanged( ComputationCache recalculateCache ) throws DatastoreException, ApplicationException {
	// A usage without a Project link changes nothing.
	DocumentLink link = resourceUsage.documentLinkValue( "Project" );
     if(link == null){
       return;
     }else{
  	  // Access control is off so the change reaches the project whatever the user's rights are.
  	  link.setAccessControl( false );
	    Application application = resourceUsage.getApplication();
	    try {
		// DatastoreException and ApplicationException from loading and recalculating propagate to
		// the caller. Not-found and access errors are handled here.
		Document project = application.getDocument( link );
		Project projectUtil = new Project( project );
		projectUtil.hasChanged( false, recalculateCache,true,false);
	    }
	    catch ( DataNotFoundException ex ) {
		application.handleException( ex );
	    }
	    catch ( AccessException ex ) {
		application.handleException( ex );
	    }
	}
    }


}
