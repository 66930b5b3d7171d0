/*
 * Holds a per-diem query result: the matched per-diem collection, their summed price, and its
 * split into own and consort shares.
 */
package de.norvovex.project;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;

public class PerDiemCost {
	public Collection perDiems;
	public double perDiemCost;
	public double perDiemCostOwn;
	public double perDiemCostConsort;
	
	/**
	 * An empty result, with all sums 0.
	 */
	public PerDiemCost(Application application) {
		perDiems=new Collection(application);
		perDiemCost=0;
		perDiemCostOwn=0;
		perDiemCostConsort=0;
	}

	public PerDiemCost(Collection perDiems,double cost,double costOwn,double costConsort) {
		this.perDiems=perDiems;
		this.perDiemCost=cost;
		this.perDiemCostOwn=costOwn;
		this.perDiemCostConsort=costConsort;
	}
}
