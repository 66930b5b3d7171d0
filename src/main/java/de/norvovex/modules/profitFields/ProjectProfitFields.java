/*
 * Recomputes a project document's planned revenue, cost and profit figures, writes them back,
 * saves the document, then repeats the same steps for each subproject returned. Jobs with a
 * positive estimated time give the primary figures: revenue is the external hourly price times the
 * hours, and cost is the estimated salary or the full cost. These are split into internal and
 * external effort. Budgets add secondary revenue and cost. Percentage surcharges on total revenue
 * then give the final revenue and profit. Nothing is computed or saved when the document lacks any
 * of the listed profit fields.
 */
package de.norvovex.modules.profitFields;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.JobPricing;

public class ProjectProfitFields
{
    
    /**
     * checkFields requires every name here to exist on the project document. These are exactly the
     * fields recalculate writes, so the guard covers each later setValue; an added output field
     * needs an entry here as well.
     */
    private static String[] profitFields = 
        {"RevenuePrim", "CostsPrim", "ProfitPrim", "ProfitPercentPrim",
         "RevenueInternalPrim", "CostsInternalPrim", "ProfitInternalPrim", "ProfitPercentInternalPrim",
         "RevenueExternalPrim", "CostsExternalPrim", "ProfitExternalPrim", "ProfitPercentExternalPrim",
         "RevenueTotal", "CostsTotal", "ProfitTotal", "ProfitPercentTotal",
         "SurchargeFixedPriceAbs", "SurchargeRiskAbs", "SurchargeManagementAbs",
         "RevenueTotalFinal", "ProfitTotalFinal", "ProfitPercentTotalFinal"};

    
    /**
     * A null document returns at once, which also ends the recursion over subprojects for null
     * entries.
     */
    public static void recalculate( Document projectDoc )
    {
        
        if ( projectDoc == null || !checkFields( projectDoc ))
            return;
        
        // The same cache instance is passed to every Job and JobPricing call in this run.
        ComputationCache computationCache = ComputationCache.getInstance( projectDoc.getApplication() );
        
        Application application = projectDoc.getApplication();
        
        double revenueInternalPrimary = 0d;
        double revenueExternalPrimary = 0d;
        double revenueTotalPrimary = 0d;
        double costsInternalPrimary = 0d;
        double costsExternalPrimary = 0d;
        double costsTotalPrimary = 0d;
        double profitInternalPrimary = 0d;
        double profitExternalPrimary = 0d;
        double profitTotalPrimary = 0d;
        double profitInternalPercentPrimary = 0d;
        double profitExternalPercentPrimary = 0d;
        double profitTotalPercentPrimary = 0d;
        double revenueTotalSecondary = 0d;
        double costsTotalSecondary = 0d;
        double profitTotalSecondary = 0d;
        double profitTotalPercentSecondary = 0d;
        double revenueTotal = 0d;
        double costsTotal = 0d;
        double profitTotal = 0d;
        double profitTotalPercent = 0d;
        // A surcharge stays null when the project field is absent or null, and null later means
        // the stored absolute amount is kept instead of being recomputed.
        Double surchargeFixedPrice = null;
        Double surchargeRisk = null;
        Double surchargeManagement = null;
        double revenueTotalFinal = 0d;
        double profitTotalFinal = 0d;
        double profitTotalPercentFinal = 0d;
        
        if ( projectDoc.hasValue( "SurchargeFixedPrice" ) && 
                !projectDoc.getValue( "SurchargeFixedPrice" ).isNull() )
            surchargeFixedPrice = projectDoc.doubleValue( "SurchargeFixedPrice" );
        
        if ( projectDoc.hasValue( "SurchargeRisk" ) && 
                !projectDoc.getValue( "SurchargeRisk" ).isNull() )
            surchargeRisk = projectDoc.doubleValue( "SurchargeRisk" );
        
        if ( projectDoc.hasValue( "SurchargeProjectManagement" ) && 
                !projectDoc.getValue( "SurchargeProjectManagement" ).isNull() )
            surchargeManagement = projectDoc.doubleValue( "SurchargeProjectManagement" );
        
        Project projectUtil = new Project( projectDoc );
        CollectionDocument jobs = projectUtil.getJobs( true, false );
        
        for ( int j = 0; j < jobs.getDocumentCount(); j++ )
        {
            Document jobDoc = jobs.getDocument( j );

            Job jobUtil = new Job( jobDoc );
            
            // When this returns true, the job's cost is its estimated salary; otherwise it is its
            // estimated full cost.
            boolean takeSalary = jobUtil.compareProjectEmployeeSociety( computationCache );
            double estimatedTime = jobDoc.doubleValue( "EstimatedTime" );

            // Jobs with zero or negative estimated time add nothing to any sum.
            if ( estimatedTime > 0 )
            {
                double revenueJob = 0d, costJob = 0d;

                // If pricing throws, the job is logged and skipped as a whole: revenue already
                // computed is dropped by continue, so a job is never counted half. Example: 80 per
                // hour for 10 hours gives revenue 800.
                try
                {
                    revenueJob = jobUtil.getHourlyPriceExternal( computationCache ) * estimatedTime;              
                    if ( takeSalary )
                        costJob = new JobPricing( jobDoc, computationCache, false, null, null ).getEstimatedSalary();
                    else
                        costJob = new JobPricing( jobDoc, computationCache, false, null, null ).getEstimatedFullCost();
                }
                catch ( DatastoreException ex ) 
                { application.log( ex ); continue; }

                if ( Job.isExternalEffort( jobDoc ) )
                {
                    costsExternalPrimary += costJob;
                    revenueExternalPrimary += revenueJob;
                }
                else
                {
                    costsInternalPrimary += costJob;
                    revenueInternalPrimary += revenueJob;
                }                    
                // These running totals are overwritten below by the sums of the internal and
                // external parts, which hold the same values.
                costsTotalPrimary += costJob;
                revenueTotalPrimary += revenueJob;
            }
        }
        
        
        // Each budget's external amount counts as secondary revenue and its internal amount as
        // secondary cost; BudgetExtern 5000 and BudgetIntern 3000 add 5000 revenue and 3000 cost.
        CollectionDocument budgets = projectUtil.getBudgets( true, false );
        
        for ( int b = 0; b < budgets.getDocumentCount(); b++ )
        {
            Document budgetDoc = budgets.getDocument( b );
            
            double budgetInternal = budgetDoc.doubleValue( "BudgetIntern" );
            double budgetExternal = budgetDoc.doubleValue( "BudgetExtern" );
            
            revenueTotalSecondary += budgetExternal;
            costsTotalSecondary   += budgetInternal;
        }
        
        revenueTotalPrimary  = revenueExternalPrimary + revenueInternalPrimary;
        costsTotalPrimary    = costsExternalPrimary + costsInternalPrimary;
        
        profitInternalPrimary = revenueInternalPrimary - costsInternalPrimary;
        profitExternalPrimary = revenueExternalPrimary - costsExternalPrimary;
        profitTotalPrimary    = revenueTotalPrimary    - costsTotalPrimary;
        
        // Each percentage stays 0 when its revenue is 0, which avoids dividing by zero; revenue
        // 1000 and cost 750 give profit 250 and 25 percent.
        if ( revenueInternalPrimary != 0d )
            profitInternalPercentPrimary = profitInternalPrimary / revenueInternalPrimary * 100d;
        
        if ( revenueExternalPrimary != 0d )
            profitExternalPercentPrimary = profitExternalPrimary / revenueExternalPrimary * 100d;
        
        if ( revenueTotalPrimary != 0d )
            profitTotalPercentPrimary = profitTotalPrimary / revenueTotalPrimary * 100d;
        
        projectDoc.setValue( "RevenuePrim", revenueTotalPrimary );
        projectDoc.setValue( "CostsPrim", costsTotalPrimary );
        projectDoc.setValue( "ProfitPrim", profitTotalPrimary );
        projectDoc.setValue( "ProfitPercentPrim", profitTotalPercentPrimary );
        
        projectDoc.setValue( "RevenueInternalPrim", revenueInternalPrimary );
        projectDoc.setValue( "CostsInternalPrim", costsInternalPrimary );
        projectDoc.setValue( "ProfitInternalPrim", profitInternalPrimary );
        projectDoc.setValue( "ProfitPercentInternalPrim", profitInternalPercentPrimary );
        
        projectDoc.setValue( "RevenueExternalPrim", revenueExternalPrimary );
        projectDoc.setValue( "CostsExternalPrim", costsExternalPrimary );
        projectDoc.setValue( "ProfitExternalPrim", profitExternalPrimary );
        projectDoc.setValue( "ProfitPercentExternalPrim", profitExternalPercentPrimary );
        
        // The overall totals combine job-based primary figures with budget-based secondary
        // figures.
        revenueTotal = revenueTotalPrimary + revenueTotalSecondary;
        costsTotal = costsTotalPrimary + costsTotalSecondary;
        profitTotal = revenueTotal - costsTotal;
        
        if ( revenueTotal != 0d )
            profitTotalPercent = profitTotal / revenueTotal * 100d;
        
        projectDoc.setValue( "RevenueTotal", revenueTotal );
        projectDoc.setValue( "CostsTotal", costsTotal );
        projectDoc.setValue( "ProfitTotal", profitTotal );
        projectDoc.setValue( "ProfitPercentTotal", profitTotalPercent );
        
        // A null percentage rewrites the stored absolute amount unchanged; otherwise the amount is
        // that percentage of revenueTotal, so revenueTotal 20000 with a risk surcharge of 5 gives
        // 1000.
        double surchargeFixedAbs = projectDoc.doubleValue( "SurchargeFixedPriceAbs" );
        if ( surchargeFixedPrice != null )
            surchargeFixedAbs = revenueTotal * surchargeFixedPrice / 100d;
        double surchargeRiskAbs = projectDoc.doubleValue( "SurchargeRiskAbs" );
        if ( surchargeRisk != null )
            surchargeRiskAbs = revenueTotal * surchargeRisk / 100d;
        double surchargeManagementAbs = projectDoc.doubleValue( "SurchargeManagementAbs" );
        if ( surchargeManagement != null )
            surchargeManagementAbs = revenueTotal * surchargeManagement / 100d;
        double surchargesSumAbs = surchargeFixedAbs + surchargeRiskAbs + surchargeManagementAbs;
        
        projectDoc.setValue( "SurchargeFixedPriceAbs", surchargeFixedAbs );
        projectDoc.setValue( "SurchargeRiskAbs", surchargeRiskAbs );
        projectDoc.setValue( "SurchargeManagementAbs", surchargeManagementAbs );
        
        // Surcharges raise revenue but leave costs unchanged, so all of them become profit:
        // revenueTotal 20000, costsTotal 15000 and surcharges 1000 give final revenue 21000,
        // profit 6000, about 28.57 percent.
        revenueTotalFinal = revenueTotal + surchargesSumAbs;
        profitTotalFinal = revenueTotalFinal - costsTotal;
        
        if ( revenueTotalFinal != 0d )
            profitTotalPercentFinal = profitTotalFinal / revenueTotalFinal * 100d;
        
        projectDoc.setValue( "RevenueTotalFinal", revenueTotalFinal );
        projectDoc.setValue( "ProfitTotalFinal", profitTotalFinal );
        projectDoc.setValue( "ProfitPercentTotalFinal", profitTotalPercentFinal );
        
        try
        {
            // Actions are switched off only around this save and switched back on right after it,
            // whether or not it succeeds.
            projectDoc.getDatastore().activateActions( false );
            try
            {
                projectDoc.save( true );
            }
            finally
            {
                projectDoc.getDatastore().activateActions( true );
            }
            // The state is set only after save returns without an exception.
            projectDoc.setState( (byte) 1 );
        } 
        catch ( DatastoreException ex ) { application.log( ex ); }
        catch ( ApplicationException ex ) { application.log( ex ); }   
        
        // Each subproject runs the full recalculation on its own, including its own field check
        // and save, after the parent has been saved.
        CollectionDocument subProjects = projectUtil.getSubprojects( false, false );
        
        for ( int s = 0; s < subProjects.getDocumentCount(); s++ )
        {
            Document subProjectDoc = subProjects.getDocument( s );
            recalculate( subProjectDoc );
        }
    }
    
    
    /**
     * Returns false if any listed field is missing. The loop checks all fields rather than
     * stopping at the first miss.
     */
    protected static boolean checkFields( Document projectDoc )
    {
        boolean ok = true;
        for ( int i = 0; i < profitFields.length; i++ )
            if ( !projectDoc.hasValue( profitFields[i] ))
                ok = false;
        return ok;
    }
}
