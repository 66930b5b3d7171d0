// Stand-in for the host framework's SpecialPathStep: a coded step of a chart's data path that
// maps the documents of one type to related documents.
package com.infodesire.v20.chart;

import com.infodesire.v20.document.CollectionDocument;

public interface SpecialPathStep {

  CollectionDocument doStep( CollectionDocument source, boolean useAccessControl );

}
