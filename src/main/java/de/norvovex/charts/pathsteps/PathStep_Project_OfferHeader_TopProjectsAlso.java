package de.norvovex.charts.pathsteps;

import com.infodesire.v20.chart.SpecialPathStep;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel.OfferStatus;

/**
 * Collects the INCLUDED ("Offer Included") offer headers whose Project is one of the source
 * projects. Headers with any other status are left out.
 */
public class PathStep_Project_OfferHeader_TopProjectsAlso implements SpecialPathStep {
	public CollectionDocument doStep ( CollectionDocument source,
		boolean useAccessControl )
	{
            CollectionDocument offers = new CollectionDocumentImpl (source.getApplication(), "");
            for(int i = 0; i < source.getDocumentCount(); i++) {
                // A fresh query is built for each source project, so the number of queries grows
                // with the size of the source.
                Query q = new Query();
                q.setSpecialProperty("SQL_LoadAll", new Value(true));
                q.setDocumentType("OfferHeader");
                q.setAccessControl(useAccessControl);
                q.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(source.getDocumentLink(i))));
                q.addQueryExpression(new QueryExpression("OfferStatus", (byte) 0, new Value(OfferStatus.INCLUDED.toString())));
                CollectionDocument temp = source.getApplication().performQuery(q);
                offers.add(temp, false, (byte)1);
            }
            return offers;
	}
}
