/*
 * Collects the projects, jobs, milestones, budgets and timings of one import as helper objects
 * keyed by title, then prepares, validates, saves or rolls them back together. Callers build the
 * tree through the two-argument get methods, which create an entry on first use and only re-parent
 * it on later calls; a project created with a null parent becomes the top project that time
 * calculation and saving start from. setupComplete prepares each kind in a fixed order,
 * formDataCompleted then recalculates times from the top project, and validityCheck gathers
 * messages while setting the shared validity byte. save writes the top project and the collected
 * objects and, on any exception, deletes every collected object before rethrowing. Occupation and
 * employee translation tables and configuration flags read in the constructor are handed to the
 * helpers through getters.
 */
package de.norvovex.projectCreation;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.MalformedDocumentLinkException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.ItemString;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Employee;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;



public class ProjectCreator implements ProjectCreationConstants {
	protected Application application;
	protected Projectile projectile;


	private Datastore targetDatastore;
	private Datastore templateDatastore;
    /**
     * Every table is keyed by title, so a title names at most one object of each kind; declaring
     * the same title again reuses the existing entry.
     */
    protected Hashtable projects;
    private Hashtable jobs;
    private Hashtable milestones;
    private Hashtable timings;
    protected Hashtable budgets;
    /**
     * Filled from "key=value" entries of the occupation translation list; getOccupation reads it.
     */
    private Hashtable occupationTable;
    private Hashtable employeeTable;

	/**
	 * Jobs in the order they were first created, because enumerating the jobs Hashtable gives no
	 * defined order.
	 */
	private Vector jobsInOriginalOrder;

	

    /**
     * Starts at 2; validityCheck and getParameterValidity reset it to 0 before recomputing, while
     * _getValidity returns it unchanged.
     */
    private byte validity = 2;

    private ProjectLet topProject;

    private boolean createEmptyProjects = false;

    /**
     * 1 when the customization is missing or true, 0 when it is false;
     * setBeautifyBeginEndDatesMode can later store any byte.
     */
    private byte beautifyBeginEndDatesMode;

    private Calendar calendar;

    private boolean createProcessesFromMsProjectTasks;

    /**
     * When true, autonumbers keeps the numbers already present instead of generating them.
     */
    private boolean importNumbers;

	/**
	 * Translation entries are split at the first '=', so "Dev=Lead=Senior" maps key "Dev" to
	 * "Lead=Senior"; null entries and entries without '=' are skipped, and a later entry with the
	 * same key overwrites an earlier one.
	 */
	public ProjectCreator( Application application, Datastore targetDatastore, ValueList occupationTranslation, ValueList employeeTranslation ) {
		this.application = application;
		this.targetDatastore = targetDatastore;
		// Actions are always switched on both this and the target datastore together, see
		// disableActions.
		this.templateDatastore = targetDatastore.getTemplateDatastore().getDatastore();
		this.projectile = (Projectile) application.getData( "Projectile" );
		projects = new Hashtable();
		jobs = new Hashtable();
		milestones = new Hashtable();
        timings = new Hashtable();
        budgets = new Hashtable();
		jobsInOriginalOrder = new Vector();

		occupationTable = new Hashtable();
		if (occupationTranslation != null) {
			for (int i=0; i<occupationTranslation.size(); i++) {
				String translation = occupationTranslation.get(i).stringValue();
				if (translation != null && translation.indexOf( "=" ) != -1) {
					String key = translation.substring( 0, translation.indexOf("=") );
					String value = translation.substring( translation.indexOf("=")+1 );
					occupationTable.put( key, value );
				}
			}
		}

		employeeTable = new Hashtable();
		if (employeeTranslation != null) {
			for (int i=0; i<employeeTranslation.size(); i++) {
				String translation = employeeTranslation.get(i).stringValue();
				if (translation != null && translation.indexOf( "=" ) != -1) {
					String key = translation.substring( 0, translation.indexOf("=") );
					String value = translation.substring( translation.indexOf("=")+1 );
					employeeTable.put( key, value );
				}
			}
		}

        // The calendar of the current user's employee record; helpers reach it through
        // getCalendar.
        calendar = new Employee( projectile.getUser() ).getCalendar();
        
        Document config = projectile.getCustomization("ProjectCreation");

        if (config !=null && config.hasValue("BeautifyBeginEndDates")) {
            if (config.booleanValue("BeautifyBeginEndDates")) beautifyBeginEndDatesMode = 1;
            else beautifyBeginEndDatesMode = 0;
        }
        else {
            beautifyBeginEndDatesMode = 1;
        }

        // Without a configuration value importNumbers keeps its default of false.
        if(config != null && config.hasValue("ImportNumbers")) {
            setImportNumbers(config.booleanValue("ImportNumbers"));
        }
	}

    /**
     * Copies the parent's field into the document only when override is set or the document's own
     * value is null, so existing values survive a non-override call; actions on both datastores
     * are off while the copy is written.
     */
    protected void setValue(Document document, String fieldName, boolean override, Document parent, String parentFieldName ) {
        Value property = document.getValue(fieldName);
        if (override || property.isNull()) {
            disableActions();
            document.setValue( fieldName, parent.getValue( parentFieldName ) );
            enableActions();
        }
    }

    /**
     * Order matters: projects prepareDown first, then jobs, milestones and budgets prepare, and
     * only after all of these each project runs prepareRunComplete. Timings are not prepared here
     * but in prepareSave.
     */
    protected void setupComplete() {
        Enumeration e;
        String key;

        e = projects.keys();
        while (e.hasMoreElements()) {
            key = (String)e.nextElement();
            ProjectLet p = (ProjectLet)projects.get(key);
            p.prepareDown();
        }

        e = jobs.keys();
        while (e.hasMoreElements()) {
            key = (String)e.nextElement();
            JobLet j = (JobLet)jobs.get(key);
            j.prepare();
        }

        e = milestones.keys();
        while (e.hasMoreElements()) {
            key = (String)e.nextElement();
            MilestoneLet m = (MilestoneLet)milestones.get(key);
            m.prepare();
        }

        e = budgets.keys();
        while (e.hasMoreElements()) {
            key = (String)e.nextElement();
            BudgetLet b = (BudgetLet)budgets.get(key);
            b.prepare();
        }
        
        e = projects.keys();
        while (e.hasMoreElements()) {
            key = (String)e.nextElement();
            ProjectLet p = (ProjectLet)projects.get(key);
            p.prepareRunComplete();
        }
    }

	/**
	 * As formDataCompleted(); the changes made are returned only if asked for, else an empty list.
	 */
	protected Collection formDataCompleted( boolean reportChanges ) {
		Collection changed = formDataCompleted();
		// The full recalculation runs either way; only the returned collection differs.
		return reportChanges ? changed : new Collection( application );
	}

	/**
	 * Needs a top project; prepareTime starts there and collects every changed document into the
	 * returned collection.
	 */
	protected Collection formDataCompleted() {
        setupComplete();
        
        Collection changed = new Collection(application);
        ProjectLet p = getTopProject();
        p.prepareTime(changed);
        return changed;
	}

    public ProjectLet getTopProject() {
        return topProject;
    }

    public void disableActions() {
        targetDatastore.activateActions( false );
        templateDatastore.activateActions( false );
    }

    public void enableActions() {
        targetDatastore.activateActions( true );
        templateDatastore.activateActions( true );
    }

    /**
     * Lookup only, returning null for an unknown title; the overload that takes a parent creates
     * missing entries.
     */
    public JobLet getJob( String title ) {
        return (JobLet)jobs.get(title);
    }

    public ProjectTimingLet getProjectTiming( String title ) {
        return (ProjectTimingLet)timings.get(title);
    }

    public MilestoneLet getMilestone( String title ) {
        return (MilestoneLet)milestones.get(title);
    }

    public ProjectLet getProject( String title ) {
        return (ProjectLet)projects.get(title);
    }

    public BudgetLet getBudget( String title ) {
        return (BudgetLet)budgets.get(title);
    }

    /**
     * A scratch document of the same type is created only to learn the field's value type, so the
     * search term is converted to match it. The query skips access control and loads all hits, but
     * only the first hit's link is returned, or null when nothing matches. Any exception goes to
     * the application's handler and yields null, for example
     * getLink("Customer","ContactNumber","K-100") returns the first Customer whose ContactNumber
     * matches under operator 0.
     */
    protected DocumentLink getLink(String type, String field, String searchTerm) {
        try {
            Document temp = application.createDocument(type);
            Query q = new Query();
            q.setAccessControl(false);
            q.setDocumentType(type);
            q.setSpecialProperty("SQL_LoadAll",new Value(true));
            q.addQueryExpression(new QueryExpression(field,(byte) 0,new Value(searchTerm,(temp.getValue(field)).getType())));
            CollectionDocument result = application.performQuery(q);

            if (result.getDocumentCount() == 0) return null;
            return result.getDocumentLink(0);
        }
        catch (Exception e) {
            application.handleException(e);
            return null;
        }
    }

    protected void setValue(Document document, String field, String value) {
        // A qualified name drops everything up to the first dot, so "Job.Description" sets
        // "Description".
        int dot = field.indexOf('.');
        if (dot != -1) {
            field = field.substring(dot+1);
        }

        // A missing field is reported to the application as a NullPointerException and the value
        // is ignored; nothing is thrown to the caller.
        if (!document.hasValue(field)) {
            application.handleException( new NullPointerException( "Document doesn't have field " + field + ": " + document.debug(3) ) );
            return;
        }

        Value v = document.getValue(field);
        // For value type 8 the string is first parsed as a link; only if that fails is a document
        // searched.
        if (v.getType() == 8) {
            try {
                document.setValue(field,new DocumentLink(value));
            }
            catch (MalformedDocumentLinkException e) {
                // not a link string: look the document up by its number field instead
                String searchField = field;
                // For example, field "Customer" with value "K-100" searches Customer documents by
                // ContactNumber, "Contact" searches by Number, and any other field searches a
                // field of the same name as its type; getLink's null is stored when nothing
                // matches.
                if (field.equals("Customer")) searchField = "ContactNumber";
                else if (field.equals("Contact")) searchField="Number";
                document.setValue(field,getLink(field,searchField,value));
            }
        }
        else if (v.getType() == 7) {
            // For value type 7 the value is appended to the collection, creating it first when
            // absent, so repeated calls accumulate entries instead of replacing them.
            Collection c = document.collectionValue(field);
            if (c == null) {
                c = new Collection();
                document.setValue(field,c);
            }
            c.add(Value.create(value));
        }
        else {
            document.setValue(field,value);
        }
    }

	/**
	 * Create-or-reparent: a new project is registered under its title, while an existing one only
	 * receives the new parent.
	 */
	public ProjectLet getProject( String parent, String title ) {
		ProjectLet p = getProject(title);
		if (p == null) {
			p = new ProjectLet(this, title, parent);
			projects.put(title,p);
            if (parent == null) {
                // A second parentless project is only logged and then replaces the earlier one as
                // top project.
                if (topProject != null) application.log(new NullPointerException("Already have topproject"));
                topProject = p;
            }
		} else {
			// Re-parenting to null does not make an existing project the top project; only
			// creation with a null parent does.
			p.setParent(parent);
		}
		return p;
	}

    /**
     * On reuse the timing's from and to jobs are replaced by the latest call's values.
     */
    public ProjectTimingLet getProjectTiming( String title, String fromJob, String toJob ) {
        ProjectTimingLet t = (ProjectTimingLet)timings.get(title);
        if (t == null) {
            t = new ProjectTimingLet(this, title, fromJob, toJob);
            timings.put(title, t);
        } else {
            t.setJobs(fromJob,toJob);
        }
        return t;
    }

	public JobLet getJob( String parent, String title ) {
		JobLet j = getJob(title);
		if (j == null) {
			j = new JobLet(this, title, parent);
			jobs.put(title,j);
			// Appended only on first creation, so a re-declared job keeps its first position and
			// appears once.
			jobsInOriginalOrder.add( j );
		} else {
			j.setParent(parent);
		}
		return j;
	}

	public MilestoneLet getMilestone( String parent, String title ) {
		MilestoneLet p = getMilestone(title);
		if (p == null) {
			p = new MilestoneLet(this,title,parent);
			milestones.put(title,p);
		} else {
			p.setParent(parent);
		}
		return p;
	}

    public BudgetLet getBudget( String parent, String title ) {
		BudgetLet b = getBudget(title);
		if (b == null) {
			b = new BudgetLet(this,title,parent);
			budgets.put(title,b);
		} else {
			b.setParent(parent);
		}
		return b;
	}

    /**
     * True as soon as any project reports no jobs; false when there are no projects at all.
     */
    protected boolean hasProjectsWithoutJobs() {
        Enumeration e = projects.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			ProjectLet p = (ProjectLet)projects.get(key);
			if (!p.hasJobs()) return true;
        }
		return false;
    }


	/**
	 * Resets validity to 0, lets every project, job, milestone, budget and timing append its own
	 * messages, and adds system lines joined by newlines. Validity is set to 2 when no parentless
	 * project exists, when more than one does, or when a job, milestone or budget has no parent
	 * project.
	 */
	protected String validityCheck() {
        validity = 0;

        ItemString message = new ItemString("\n");

        Enumeration e = projects.keys();
        boolean topFound = false;
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			ProjectLet p = (ProjectLet)projects.get(key);
			p.validate(message);

            ProjectLet parent = p.getParentObject();
            if (parent == null) {
                // The first parentless project only sets the flag; each further one is reported
                // with its title.
                if (topFound) {
                    message.add("System   : "+application.getCaption("ProjectCreator","More than 1 TopProject:")+key);
                    validity = 2;
                }
                topFound = true;
            }
        }

        if (!topFound) {
            message.add("System   : "+application.getCaption("ProjectCreator","No TopProject Found"));
            validity = 2;
        }

        e = jobs.keys();
        while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			JobLet j = (JobLet)jobs.get(key);
			j.validate(message);

            ProjectLet parent = j.getParentObject();
            if (parent == null) {
                message.add("System   : "+application.getCaption("ProjectCreator","Job without Project:")+key);
                validity = 2;
            }
        }

        e = milestones.keys();
        while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			MilestoneLet m = (MilestoneLet)milestones.get(key);
			m.validate(message);

            ProjectLet parent = m.getParentObject();
            if (parent == null) {
                message.add("System   : "+application.getCaption("ProjectCreator","Milestone without Project:")+key);
                validity = 2;
            }
        }

        e = budgets.keys();
        while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			BudgetLet b = (BudgetLet)budgets.get(key);
			b.validate(message);

            ProjectLet parent = b.getParentObject();
            if (parent == null) {
                message.add("System   : "+application.getCaption("ProjectCreator","Budget without Project:")+key);
                validity = 2;
            }
        }

        // Timings are only asked to validate themselves; no parent check applies to them.
        e = timings.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
			ProjectTimingLet t = (ProjectTimingLet)timings.get(key);
            t.validate(message);
        }

        return message.toString();
	}

	/**
	 * Recomputes through validityCheck and discards the message text, unlike _getValidity, which
	 * returns the stored value.
	 */
	public byte __getValidity() {
        validityCheck();
		return validity;
	}

    /**
     * Maps each job title to the Description of its document when that document has no Occupation
     * link; the result is empty when every job has one.
     */
    public Hashtable getJobsWithoutOccupation() {
        Hashtable data = new Hashtable();
        Enumeration e = jobs.keys();
        while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			JobLet j = (JobLet)jobs.get(key);
            Document job = j.getDocument();
            if (job.documentLinkValue("Occupation")==null) {
                data.put(key,job.stringValue("Description"));
            }
        }

        return data;
    }

    /**
     * Titles in Hashtable order, unlike getJobsInOriginalOrder.
     */
    protected Vector getAllJobs() {
        Vector result = new Vector();

        Enumeration e = jobs.keys();
        while(e.hasMoreElements()) {
            String t = (String)e.nextElement();
            result.add(t);
        }

        return result;
    }

	protected Vector getJobsInOriginalOrder() {
		// Returns the internal Vector itself, so changes made by the caller change this creator's
		// list.
		return jobsInOriginalOrder;
	}

    /**
     * Steps run in this order: wrap the top document as a Project, prepareSave, optionally group
     * processes, generate access groups under the parent project, saveAll, then either save an
     * empty top project directly or let the Project recalculate, and finally register the top
     * project with its parent.
     */
    protected void save() throws Exception {
        try {
            Document topProjectDocument = getTopProject().getDocument();
            Project topProject = projectile.createProject( topProjectDocument );
            prepareSave();

            if(createProcessesFromMsProjectTasks) {
                createProcessesFromMsProjectTasks();
            }

            topProject.generateAccessGroups( null, topProjectDocument.documentLinkValue( "ParentProject" ), false );
            saveAll();

            // An empty top project is only saved; otherwise the Project wrapper recalculates using
            // the projectile's cache setting.
            if (getTopProject().isEmpty) {
                topProjectDocument.save(true);
            }
            else {
                topProject.hasChanged( true, true, projectile.getRecalculateCache(), true, false );
            }

            if( topProjectDocument.documentLinkValue( "ParentProject" ) != null ) {
                DocumentLink parentLink = topProjectDocument.documentLinkValue( "ParentProject" );
                Document parentProject = application.getDocument( parentLink, true );
                Collection subprojects = parentProject.collectionValue( "Subprojects" );
                DocumentLink dl = new DocumentLink( topProjectDocument );
                // The contains check keeps the parent's Subprojects free of duplicates and skips
                // saving the parent when the link is already there.
                if( !subprojects.contains( Value.create( dl ) ) ) {
                    subprojects.add( Value.create( dl ) );
                    parentProject.save( true );
                }
            }
        }
        catch ( Exception e ) {
            // Rollback: every collected object of all five kinds is deleted before the original
            // exception is rethrown.
            deleteAll();
            throw e;
        }
    }

    /**
     * The top project is prepared first, then each timing in Hashtable order.
     */
    private void prepareSave() throws Exception {
        getTopProject().prepareSave();
        
        Enumeration e = timings.keys();
        while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			ProjectTimingLet t = (ProjectTimingLet)timings.get(key);
			t.prepareSave();
        }
    }

    /**
     * Saves each project, then each job, milestone and timing, kind by kind.
     */
    private void saveAll() throws Exception {
        for (Iterator i = projects.values().iterator(); i.hasNext(); ) {
            BobLet bobLet = (BobLet)i.next();
            bobLet.save();
        }
        for (Iterator i = jobs.values().iterator(); i.hasNext(); ) {
            BobLet bobLet = (BobLet)i.next();
            bobLet.save();
        }
        for (Iterator i = milestones.values().iterator(); i.hasNext(); ) {
            BobLet bobLet = (BobLet)i.next();
            bobLet.save();
        }
        for (Iterator i = timings.values().iterator(); i.hasNext(); ) {
            BobLet bobLet = (BobLet)i.next();
            bobLet.save();
        }
    }

    /**
     * Calls delete on every project, job, milestone, budget and timing; save uses it to undo a
     * failed run.
     */
    protected void deleteAll() {
        for (Iterator i = projects.values().iterator(); i.hasNext(); ) {
            BobLet bobLet = (BobLet)i.next();
            bobLet.delete();
        }
        for (Iterator i = jobs.values().iterator(); i.hasNext(); ) {
            BobLet bobLet = (BobLet)i.next();
            bobLet.delete();
        }
        for (Iterator i = milestones.values().iterator(); i.hasNext(); ) {
            BobLet bobLet = (BobLet)i.next();
            bobLet.delete();
        }
        for (Iterator i = budgets.values().iterator(); i.hasNext(); ) {
            BobLet bobLet = (BobLet)i.next();
            bobLet.delete();
        }
        for (Iterator i = timings.values().iterator(); i.hasNext(); ) {
            BobLet bobLet = (BobLet)i.next();
            bobLet.delete();
        }
    }

    /**
     * For each field whose AutoNumber property is set, a new number is generated, except that
     * CostUnit is never renumbered. Exceptions are logged and rethrown.
     */
    protected void autonumbers( Document document ) throws Exception {
        try {
            for (int n = 0; n < document.size(); n++) {
                Value prop = document.getProperty(n,"AutoNumber");
                if (prop != null && !prop.isNull()) {
                    String name = document.getName(n);
                    // with imported numbers, keep the Number of non-job documents and the ProcessNumber of jobs
                    if (!name.equals("CostUnit") && 
				        ( !importNumbers ||
                          ( !(!document.getType().equals("Job") && name.equals("Number")) &&
							!(document.getType().equals("Job") && name.equals("ProcessNumber")) ) ) ) {
                        document.autoNumber(n);
                    }
    				}
    			}
    
            // After numbering, ProjectLevel is recomputed through the Project wrapper and written
            // back when the field exists.
            if (document.getType().equals("Project") && document.hasValue("ProjectLevel")) {
                Project project = new Project(document);
                int level = project.getProjectLevel();
                document.setValue("ProjectLevel", level);
            }
        }
        catch (Exception e) {
            application.log(e);
            throw e;
        }
    }

	
	/**
	 * Passes index and offset to move on every project, job, milestone and budget, timings
	 * excluded, then reruns time calculation from the top project; the changed-documents
	 * collection is discarded.
	 */
	protected void moveStructure( int index, int offset ) {
        Enumeration e = projects.keys();
        while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			ProjectLet p = (ProjectLet)projects.get(key);
			p.move( index, offset );
        }
        e = jobs.keys();
        while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			JobLet j = (JobLet)jobs.get(key);
			j.move( index, offset );
        }
        e = milestones.keys();
        while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			MilestoneLet m = (MilestoneLet)milestones.get(key);
			m.move( index, offset );
        }
        e = budgets.keys();
        while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			BudgetLet b = (BudgetLet)budgets.get(key);
			b.move( index, offset );
        }

        Collection changed = new Collection(application);
        ProjectLet p = getTopProject();
        p.prepareTime(changed);
    }

    /**
     * Validates only the top project: its time messages come first, joined by "<br>", then the
     * document's overall comment and one line per invalid field.
     */
    public Validity getParameterValidity() {
        validity = 0;

        ProjectLet topProject = getTopProject();
        
        Document d = topProject.getDocument();
        d.validate();
        DocumentValidity dv = d.getValidity();

        ItemString message = new ItemString("<br>");
        topProject.validateTimes(message);

        if (dv != null) {
            if (message.toString().equals("")) message.add("");
            message.add(dv.getComment());

            Enumeration e = dv.invalidFields();
            if (e != null) while (e.hasMoreElements()) {
                String fieldname = (String)e.nextElement();
                String m = "";

                byte validityLevel = dv.getValidity(fieldname);
                    // Level 1 is prefixed with the Warning caption, levels above 1 with the Error
                    // caption, and level 0 with no prefix.
                    if (validityLevel == 1) m += application.getCaption("Error","Warning");
                    else if (validityLevel > 1) m += application.getCaption("Error","Error");

                m += " " + application.getCaption("Document",fieldname) + ": " + dv.getComment(fieldname);
                message.add(m);
            }

            // The document's validity is adopted only while the stored value is still 0 and the
            // document's own value is non-zero.
            if ( (validity == 0 || validity == 0) && dv.getValidity() != 0) {
                validity = dv.getValidity();
            }
        }

        return new Validity(validity,message.toString());
    }

    /**
     * Pairs a validity byte with its message text; being an inner class, each instance keeps a
     * reference to its creator.
     */
    public class Validity {
        public byte validity;
        public String message;
        
        public Validity(byte validity, String message) {
            this.validity = validity;
            this.message = message;
        }
    }

    public byte getBeautifyBeginEndDatesMode() {
        return beautifyBeginEndDatesMode;
    }

    /**
     * A null value gives 0; otherwise the int is narrowed to a byte, so 300 becomes 44.
     */
    public void setBeautifyBeginEndDatesMode(Value v) {
        if (v.isNull()) beautifyBeginEndDatesMode = 0;
        else beautifyBeginEndDatesMode = (byte)v.intValue();
    }

    public Datastore getTargetDatastore() {
        return targetDatastore;
    }

    public Application getApplication() {
        return application;
    }

    public Projectile getProjectile() {
        return projectile;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * Returns the translated value, or null when the key has no mapping.
     */
    public String getEmployee(String key) {
        return (String)employeeTable.get(key);
    }

    public String getOccupation(String key) {
        return (String)occupationTable.get(key);
    }

    public byte _getValidity() {
        return validity;
    }

    public void setValidity( byte validity ) {
        this.validity = validity;
    }

    public boolean getCreateEmptyProjects( ) {
        return createEmptyProjects;
    }

    public void setCreateEmptyProjects( boolean createEmptyProjects ) {
        this.createEmptyProjects = createEmptyProjects;
    }

    public boolean getCreateProcessesFromMsProjectTasks( ) {
        return createProcessesFromMsProjectTasks;
    }

    public void setCreateProcessesFromMsProjectTasks( boolean createProcessesFromMsProjectTasks ) {
        this.createProcessesFromMsProjectTasks = createProcessesFromMsProjectTasks;
    }

    /**
     * Groups job documents from all jobs by their MSProjectId, with HashMap accepting a null id as
     * one more group. The first document of an id starts the group; a later one joins only when
     * its Occupation equals the first member's and its Employee matches no member. For example, A
     * (X, 1), B (X, 2), C (X, 1) for id "12" give group [A, B], since employee 1 is already
     * present.
     */
    private void createProcessesFromMsProjectTasks() {
        Map jobListsByMsProjectId = new HashMap();
        for( Iterator li = jobs.values().iterator(); li.hasNext(); ) {
            JobLet jobLet = (JobLet)li.next();
            for( int d = 0; d < jobLet.getDocumentCount(); d++ ) {
                Document jobDocument = jobLet.getDocument( d );
                // Which document becomes first depends on the Hashtable order of the jobs.
                String msProjectId = jobDocument.stringValue( "MSProjectId" );
                List jobList = (List)jobListsByMsProjectId.get( msProjectId );
                if( jobList != null ) {
                    boolean testsOk = true;
                    Document jobDocument0 = (Document)jobList.get( 0 );
                    if( !jobDocument.getValue( "Occupation" ).equals( jobDocument0.getValue( "Occupation" ) ) ) {
                        testsOk = false;
                    }
                    for( int j = 0; j < jobList.size(); j++ ) {
                        Document jobDocumentX = (Document)jobList.get( j );
                        if( jobDocument.getValue( "Employee" ).equals( jobDocumentX.getValue( "Employee" ) ) ) {
                            testsOk = false;
                            break;
                        }
                    }
                    if( testsOk ) {
                        jobList.add( jobDocument );
                    }
                } else {
                    jobList = new ArrayList();
                    jobListsByMsProjectId.put( msProjectId, jobList );
                    jobList.add( jobDocument );
                }
            }
        }
        for( Iterator li = jobListsByMsProjectId.values().iterator(); li.hasNext(); ) {
            List jobList = (List)li.next();
            // Single-document groups are left unchanged; in larger groups every member is flagged
            // and takes ProcessNumber and ProcessId from the first member.
            if( jobList.size() > 1 ) {
                Document job0 = (Document)jobList.get( 0 );
                job0.setValue( "ProcessGroup", true );
                for( int j = 1; j < jobList.size(); j++ ) {
                    Document jobX = (Document)jobList.get( j );
                    jobX.setValue( "ProcessGroup", true );
                    jobX.setValue( "ProcessNumber", job0.getValue( "ProcessNumber" ) );
                    jobX.setValue( "ProcessId", job0.getValue( "ProcessId" ) );
                }
            }
        }
    }

    public boolean getImportNumbers() {
        return importNumbers;
    }

    public void setImportNumbers(boolean importNumbers) {
        this.importNumbers = importNumbers;
    }

    /**
     * Delegates to the top project, so it needs a top project to exist.
     */
    public String debug() {
        return topProject.debug();
    }
}
