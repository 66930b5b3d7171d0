// Stand-in for the host framework's WorkflowRegistry: the workflow engine. It runs each workflow on the
// real osworkflow engine (descriptor <name>.xml in the folder WorkflowDefinitionsHome of the Config
// document Module/Workflow names under <applicationPath>, else a built-in one whose actions call the
// workflow class), keeps the ballots of the running workflows and moves a workflow on when its ballots
// are cast. The workflows outlast a start: each is kept in the application's datastore Workflows (as
// the host keeps its other data) as documents: Workflow (its entry, configuration, initiator, stage
// and state), WorkflowStep (osworkflow's current and history steps), Ballot (stage, voter, vote) and
// WorkflowVariables (its persisted variables); they are read again when the registry is first used,
// and a workflow read again runs in the session of the one who moves it on (the voter's).
// A voter performs the workflow class's extra actions on his open ballot.
package com.infodesire.v20.workflow.osworkflow;

import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.DataItem;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.workflow.Ballot;
import com.infodesire.v20.workflow.ContextData;
import com.infodesire.v20.workflow.Voter;
import com.infodesire.v20.workflow.VoterResolver;
import com.infodesire.v20.workflow.WorkflowClass;
import com.infodesire.v20.workflow.WorkflowConfig;
import com.infodesire.v20.workflow.WorkflowConfigRealm;
import com.infodesire.v20.workflow.WorkflowConfigRealmType;
import com.infodesire.v20.workflow.WorkflowGroup;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.base.SimpleWorkflowField;
import com.infodesire.v20.workflow.eventlog.EventLog;
import com.infodesire.v20.workflow.standard.BallotsAndMail;
import com.infodesire.v20.workflow.user.BsmUserManager;
import com.infodesire.v20.workflow.user.BsmWorkflowUser;
import com.infodesire.v20.workflow.user.SimpleWorkflowUserGroup;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;
import com.opensymphony.workflow.AbstractWorkflow;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;
import com.opensymphony.workflow.query.WorkflowExpressionQuery;
import com.opensymphony.workflow.query.WorkflowQuery;
import com.opensymphony.workflow.spi.SimpleStep;
import com.opensymphony.workflow.spi.SimpleWorkflowEntry;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.picocontainer.ComponentAdapter;
import org.picocontainer.PicoContainer;

public class WorkflowRegistry {

  /** Transient variable that holds the running workflow (an Instance). */
  public static final String INSTANCE_VAR = "bsm.workflow";

  /** Action ids of the built-in descriptor; a descriptor file must use the same ids. */
  public static final int INIT = 1;
  public static final int APPROVE = 2;
  public static final int REJECT = 3;

  /** A workflow has up to three ballot stages ("Ballots1".."Ballots3" of its configuration). */
  public static final int STAGES = 3;

  /** The datastore that keeps the workflows (without it they are held in memory only). */
  public static final String DATASTORE = "Workflows";

  private static final Logger logger = Logger.getLogger( "bsm.workflow" );

  private static final String FUNCTION = "com.infodesire.v20.workflow.functions.WorkflowClassFunction";

  private static final String BUILT_IN =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<!DOCTYPE workflow PUBLIC \"-//OpenSymphony Group//DTD OSWorkflow 2.7//EN\" "
      + "\"http://www.opensymphony.com/osworkflow/workflow_2_7.dtd\">\n"
      + "<workflow>\n"
      + " <initial-actions>\n"
      + "  <action id=\"1\" name=\"Init\">\n"
      + "   <pre-functions>" + function( "init" ) + "</pre-functions>\n"
      + "   <results><unconditional-result old-status=\"Finished\" status=\"Voting\" step=\"1\"/></results>\n"
      + "  </action>\n"
      + " </initial-actions>\n"
      + " <steps>\n"
      + "  <step id=\"1\" name=\"Voting\">\n"
      + "   <actions>\n"
      + "    <action id=\"2\" name=\"Approve\">\n"
      + "     <results><unconditional-result old-status=\"Finished\" status=\"Approved\" step=\"2\"/></results>\n"
      + "     <post-functions>" + function( "approval" ) + "</post-functions>\n"
      + "    </action>\n"
      + "    <action id=\"3\" name=\"Reject\">\n"
      + "     <results><unconditional-result old-status=\"Finished\" status=\"Rejected\" step=\"3\"/></results>\n"
      + "     <post-functions>" + function( "rejection" ) + "</post-functions>\n"
      + "    </action>\n"
      + "   </actions>\n"
      + "  </step>\n"
      + "  <step id=\"2\" name=\"Approved\"/>\n"
      + "  <step id=\"3\" name=\"Rejected\"/>\n"
      + " </steps>\n"
      + "</workflow>\n";

  private static String function( String call ) {
    return "<function type=\"class\"><arg name=\"class.name\">" + FUNCTION + "</arg>"
        + "<arg name=\"call\">" + call + "</arg></function>";
  }

  private final BsmUserManager userManager;
  private final Application application;
  private final Map<String, WorkflowClass> classes = new ConcurrentHashMap<String, WorkflowClass>();
  private final Map<String, WorkflowDescriptor> descriptors = new ConcurrentHashMap<String, WorkflowDescriptor>();
  private final Map<Long, Instance> instances = new ConcurrentHashMap<Long, Instance>();
  private final Store store = new Store();
  private final Config configuration = new Config();
  private Datastore kept;
  private boolean read;

  /** The application is the one whose component container holds the workflow classes. */
  public WorkflowRegistry( BsmUserManager userManager, Application application ) {
    this.userManager = userManager;
    this.application = application;
  }

  public BsmUserManager getUserManager() {
    return userManager;
  }

  /** Makes a workflow class known under its workflow name. */
  public void register( String name, WorkflowClass workflowClass ) {
    classes.put( name, workflowClass );
  }

  /**
   * The workflow class of that name: a registered one, else the component of the application's
   * container (or a parent's) whose class has that simple name (a workflow is named after its class).
   */
  public synchronized WorkflowClass getWorkflowClass( String name ) {
    WorkflowClass workflowClass = classes.get( name );
    for ( PicoContainer container = application == null ? null : application.getContainer();
        workflowClass == null && container != null; container = container.getParent() ) {
      for ( Iterator i = container.getComponentAdaptersOfType( WorkflowClass.class ).iterator(); i.hasNext(); ) {
        ComponentAdapter adapter = (ComponentAdapter) i.next();
        if ( adapter.getComponentImplementation().getSimpleName().equals( name ) ) {
          workflowClass = (WorkflowClass) adapter.getComponentInstance( container );
          classes.put( name, workflowClass );
          break;
        }
      }
    }
    return workflowClass;
  }

  /**
   * The osworkflow descriptor of the workflow: its file in the folder of the Config document
   * Module/Workflow's WorkflowDefinitionsHome (under the application folder) if there is one, else the
   * built-in one.
   */
  public WorkflowDescriptor getDescriptor( String name ) throws FactoryException {
    WorkflowDescriptor descriptor = descriptors.get( name );
    if ( descriptor == null ) {
      ConfigDatastore config = application == null ? null : application.getComponentOfType( ConfigDatastore.class );
      Document module = config == null ? null : config.getConfigDocument( "Module", "Workflow" );
      File directory = new File( System.getProperty( "applicationPath", "." ),
          module == null ? "" : String.valueOf( module.stringValue( "WorkflowDefinitionsHome" ) ) );
      File file = new File( directory, name + ".xml" );
      try {
        InputStream in = file.isFile() ? new FileInputStream( file )
            : new ByteArrayInputStream( BUILT_IN.getBytes( StandardCharsets.UTF_8 ) );
        try {
          descriptor = WorkflowLoader.load( in );
        } finally {
          in.close();
        }
      } catch ( Exception ex ) {
        throw new FactoryException( "Cannot load workflow descriptor of " + name + ": " + ex.getMessage(), ex );
      }
      descriptors.put( name, descriptor );
    }
    return descriptor;
  }

  // ----- Running workflows -----

  /** Starts the configured workflow for the application's user with the given arguments, unless its class says it has started for them. */
  public long start( Application application, WorkflowConfig config, Map args ) throws WorkflowException {
    read();
    if ( config == null )
      throw new WorkflowException( "No workflow configuration" );
    String name = config.getWorkflowName();
    WorkflowClass workflowClass = getWorkflowClass( name );
    if ( workflowClass == null )
      throw new WorkflowException( "No workflow class for workflow " + name );
    if ( workflowClass.hasStarted( application, args ) )
      throw new WorkflowException( "Workflow " + name + " has already been started for " + args );
    User user = application.getUser();
    WorkflowUser initiator = userManager.register( user );
    Instance instance = new Instance( application, config, workflowClass, initiator, user );
    Map inputs = new HashMap();
    if ( args != null )
      inputs.putAll( args );
    inputs.put( "caller", initiator.getId() );
    inputs.put( "initiator", initiator.getId() );
    inputs.put( INSTANCE_VAR, instance );
    long id = engine( application, initiator ).initialize( name, INIT, inputs );
    instance.id = id;
    instances.put( id, instance );
    logger.info( "Workflow " + name + " #" + id + " started by " + initiator );
    notify( instance, config.getNotificationsOnInit(), "Started" );
    openStage( instance, 1, initiator );
    save( instance );
    return id;
  }

  public Instance getInstance( long id ) {
    read();
    return instances.get( id );
  }

  public List<Instance> getInstances() {
    read();
    return new ArrayList<Instance>( instances.values() );
  }

  /** The open ballots the user may cast, over all running workflows. */
  public List<Ballot> getOpenBallots( User user ) {
    read();
    WorkflowUser workflowUser = userManager.register( user );
    List<Ballot> result = new ArrayList<Ballot>();
    for ( Instance instance : instances.values() ) {
      for ( Ballot ballot : instance.ballots ) {
        if ( ballot.getState() == Ballot.OPEN && ballot.getStage() == instance.stage
            && ballot.getVoter().includes( workflowUser ) )
          result.add( ballot );
      }
    }
    return result;
  }

  /**
   * The session's user casts the open ballot of the running workflow that he may vote on. A rejection
   * ends the workflow; when all ballots of a stage are approved the next stage opens, after the last
   * one the workflow is approved. A workflow read again from the datastore runs in this session.
   */
  public void vote( Application application, long id, boolean approve, String comment ) throws WorkflowException {
    Ballot ballot = getOpenBallot( application, id );
    Instance instance = instances.get( id );
    WorkflowUser voter = userManager.register( application.getUser() );
    ballot.vote( voter, approve, comment );
    logger.info( "Workflow " + instance.getName() + " #" + id + ": " + ballot + " by " + voter );
    if ( !approve ) {
      finish( instance, false, voter );
    } else {
      boolean open = false;
      for ( Ballot b : instance.ballots ) {
        open |= b.getStage() == instance.stage && b.getState() == Ballot.OPEN;
      }
      if ( !open )
        openStage( instance, instance.stage + 1, voter );
    }
    save( instance );
  }

  /**
   * The session's user's open ballot of the running workflow (of its current stage). A workflow read
   * again from the datastore runs in this session.
   */
  public Ballot getOpenBallot( Application application, long id ) throws WorkflowException {
    read();
    Instance instance = instances.get( id );
    if ( instance == null || instance.state != Instance.RUNNING )
      throw new WorkflowException( "No running workflow #" + id );
    if ( instance.application == null )
      instance.application = application;
    WorkflowUser voter = userManager.register( application.getUser() );
    for ( Ballot ballot : instance.ballots ) {
      if ( ballot.getState() == Ballot.OPEN && ballot.getStage() == instance.stage && ballot.getVoter().includes( voter ) )
        return ballot;
    }
    throw new WorkflowException( "User " + voter + " has no open ballot in workflow #" + id );
  }

  /** The session's user performs an extra action of the workflow's class (one of its getActions) on his open ballot. */
  public void performExtraAction( Application application, long id, com.infodesire.v20.application.Action action )
      throws WorkflowException {
    Ballot ballot = getOpenBallot( application, id );
    Instance instance = instances.get( id );
    instance.workflowClass.performExtraAction( action, ballot,
        contextData( instance, userManager.register( application.getUser() ) ) );
  }

  /** Opens the next stage that has voters; after the last one the workflow is approved (by user). */
  private void openStage( Instance instance, int stage, WorkflowUser user ) throws WorkflowException {
    for ( ; stage <= STAGES; stage++ ) {
      instance.stage = stage;
      List<WorkflowGroup> groups = instance.config.getBallots( stage );
      if ( groups.isEmpty() )
        continue;
      ContextData contextData = contextData( instance, user );
      if ( stage > 1 )
        instance.workflowClass.initActions( contextData, stage );
      List<Voter> voters = resolve( instance, groups, contextData );
      for ( Voter voter : voters ) {
        instance.ballots.add( new Ballot( instance.id, stage, voter ) );
      }
      if ( !voters.isEmpty() ) {
        BallotsAndMail.sendBallots( instance.application, voters, message( instance, "Ballot" ) );
        return;
      }
    }
    finish( instance, true, user );
  }

  private void finish( Instance instance, boolean approved, WorkflowUser user ) throws WorkflowException {
    Map inputs = new HashMap();
    inputs.put( "caller", user.getId() );
    inputs.put( INSTANCE_VAR, instance );
    engine( instance.application, user ).doAction( instance.id, approved ? APPROVE : REJECT, inputs );
    instance.state = approved ? Instance.APPROVED : Instance.REJECTED;
    logger.info( "Workflow " + instance.getName() + " #" + instance.id + ( approved ? " approved" : " rejected" ) );
    if ( instance.standardApprovalRejectionNotifications ) {
      notify( instance, approved ? instance.config.getNotificationsOnApproval()
          : instance.config.getNotificationsOnRejection(), approved ? "Approved" : "Rejected" );
    }
    if ( approved ? instance.config.getLogOnApproval() : instance.config.getLogOnRejection() ) {
      EventLog eventLog = instance.application.getComponentOfType( EventLog.class );
      if ( eventLog != null )
        eventLog.log( instance.user, String.valueOf( instance.user ), approved ? "Approved" : "Rejected",
            instance.getName(), message( instance, null ), null, null, null, null );
    }
  }

  private void notify( Instance instance, List<WorkflowGroup> groups, String what ) {
    if ( groups == null || groups.isEmpty() )
      return;
    try {
      BallotsAndMail.sendNotifications( instance.application, groups, message( instance, what ), null, null,
          instance.application.getComponentOfType( VoterResolver.class ), instance.user,
          contextData( instance, instance.initiator ) );
    } catch ( Exception ex ) {
      logger.error( "Cannot notify on workflow " + instance.getName() + " #" + instance.id, ex );
    }
  }

  private List<Voter> resolve( Instance instance, List<WorkflowGroup> groups, ContextData contextData )
      throws WorkflowException {
    List<Voter> voters = new ArrayList<Voter>();
    if ( groups == null || groups.isEmpty() )
      return voters;
    VoterResolver resolver = instance.application.getComponentOfType( VoterResolver.class );
    if ( resolver == null )
      throw new WorkflowException( "No voter resolver" );
    for ( WorkflowGroup group : groups ) {
      try {
        for ( Voter voter : resolver.getVoters( group, instance.application, instance.user, contextData ) ) {
          if ( !voters.contains( voter ) )
            voters.add( voter );
        }
      } catch ( ClassNotFoundException ex ) {
        throw new WorkflowException( "Cannot resolve voters of " + group, ex );
      }
    }
    return voters;
  }

  /** "<Workflow>: <what>" and the workflow's fields shown in messages, with their persisted values. */
  private String message( Instance instance, String what ) {
    StringBuilder text = new StringBuilder( instance.getName() );
    if ( what != null )
      text.append( ": " ).append( what );
    PropertySet ps = store.getPropertySet( instance.id );
    if ( instance.workflowClass.getWorkflowProperties() != null ) {
      for ( SimpleWorkflowField field : instance.workflowClass.getWorkflowProperties().getFields() ) {
        if ( field.getShowInShortMessage() && ps.exists( field.getName() ) )
          text.append( "\n" ).append( field.getName() ).append( ": " ).append( ps.getObject( field.getName() ) );
      }
    }
    return text.toString();
  }

  private ContextData contextData( Instance instance, WorkflowUser user ) {
    Map vars = new HashMap();
    vars.put( "context", new BsmActionContext( instance.application, user, userManager ) );
    vars.put( INSTANCE_VAR, instance );
    return new ContextData( vars, Collections.EMPTY_MAP, store.getPropertySet( instance.id ) );
  }

  private Engine engine( Application application, WorkflowUser user ) {
    Engine engine = new Engine( new BsmActionContext( application, user, userManager ) );
    engine.setConfiguration( configuration );
    return engine;
  }

  /** A transient workflow variable as a value (DocumentLinks, dates, strings, numbers, values). */
  public static Value toValue( Object o ) {
    if ( o == null )
      return new Value();
    if ( o instanceof Value )
      return (Value) o;
    if ( o instanceof DocumentLink )
      return new Value( (DocumentLink) o );
    if ( o instanceof DateTime )
      return new Value( (DateTime) o );
    if ( o instanceof Date )
      return new Value( (Date) o );
    if ( o instanceof Boolean )
      return new Value( ( (Boolean) o ).booleanValue() );
    if ( o instanceof Integer || o instanceof Short || o instanceof Byte )
      return new Value( ( (Number) o ).intValue() );
    if ( o instanceof Long )
      return new Value( ( (Long) o ).longValue() );
    if ( o instanceof Number )
      return new Value( ( (Number) o ).doubleValue() );
    if ( o instanceof ValueList )
      return new Value( (ValueList) o );
    return new Value( o.toString() );
  }

  // ----- Keeping the workflows -----

  /** Keeps the workflow in the datastore Workflows: its entry, steps, ballots and variables. */
  private void save( Instance instance ) {
    if ( kept == null )
      return;
    try {
      long id = instance.id;
      WorkflowEntry entry = store.findEntry( id );
      Document workflow = document( "Workflow", String.valueOf( id ) );
      workflow.setValue( "Name", entry.getWorkflowName() );
      workflow.setValue( "EntryState", entry.getState() );
      workflow.setValue( "Config", DocumentImpl.impl( instance.config.getDocument() ).keyString() );
      workflow.setValue( "Initiator", instance.user.getId().intValue() );
      workflow.setValue( "Stage", instance.stage );
      workflow.setValue( "State", instance.state );
      workflow.setValue( "Notifications", instance.standardApprovalRejectionNotifications );
      keep( workflow );
      for ( Object step : store.findCurrentSteps( id ) )
        keep( step( (SimpleStep) step, true ) );
      for ( Object step : store.findHistorySteps( id ) )
        keep( step( (SimpleStep) step, false ) );
      for ( int i = 0; i < instance.ballots.size(); i++ )
        keep( ballot( instance.ballots.get( i ), i ) );
      PropertySet ps = store.getPropertySet( id );
      Document variables = document( "WorkflowVariables", String.valueOf( id ) );
      for ( Object key : ps.getKeys() )
        variables.setValue( (String) key, toValue( ps.getObject( (String) key ) ) );
      keep( variables );
    } catch ( StoreException ex ) {
      logger.error( "Cannot keep workflow #" + instance.id, ex );
    }
  }

  /** A new document of the type, keyed by its field of the type's name. */
  private Document document( String type, String key ) {
    Document document = kept.createDocument( type );
    document.setValue( type, key );
    return document;
  }

  /** Stores the document over the one kept under its key. */
  private void keep( Document document ) {
    boolean actions = kept.actionsActivated();
    kept.activateActions( false );
    try {
      kept.update( document );
    } finally {
      kept.activateActions( actions );
    }
  }

  private Document step( SimpleStep step, boolean current ) {
    Document document = document( "WorkflowStep", String.valueOf( step.getId() ) );
    document.setValue( "Workflow", step.getEntryId() );
    document.setValue( "Step", step.getStepId() );
    document.setValue( "Action", step.getActionId() );
    document.setValue( "Owner", step.getOwner() );
    document.setValue( "Caller", step.getCaller() );
    document.setValue( "Status", step.getStatus() );
    document.setValue( "StartDate", new Value( step.getStartDate() ) );
    document.setValue( "DueDate", new Value( step.getDueDate() ) );
    document.setValue( "FinishDate", new Value( step.getFinishDate() ) );
    com.infodesire.v20.document.Collection previous = new com.infodesire.v20.document.Collection();
    for ( int i = 0; step.getPreviousStepIds() != null && i < step.getPreviousStepIds().length; i++ )
      previous.add( new Value( step.getPreviousStepIds()[ i ] ) );
    document.setValue( "PreviousSteps", new Value( previous ) );
    document.setValue( "Current", current );
    return document;
  }

  /** A ballot's document: its voter (a user, else a group of users, by their ids) and its vote. */
  private Document ballot( Ballot ballot, int index ) {
    Document document = document( "Ballot", ballot.getWorkflowId() + "-" + index );
    Voter voter = ballot.getVoter();
    document.setValue( "Workflow", ballot.getWorkflowId() );
    document.setValue( "Stage", ballot.getStage() );
    document.setValue( "Voter", voter.getId() );
    document.setValue( "Group", !( voter instanceof BsmWorkflowUser ) );
    com.infodesire.v20.document.Collection users = new com.infodesire.v20.document.Collection();
    Iterable members = voter instanceof BsmWorkflowUser ? Collections.singleton( voter )
        : voter instanceof SimpleWorkflowUserGroup ? ( (SimpleWorkflowUserGroup) voter ).getUsers()
        : voter instanceof com.infodesire.v20.workflow.user.BsmWorkflowUserGroup
        ? ( (com.infodesire.v20.workflow.user.BsmWorkflowUserGroup) voter ).getUsers() : Collections.EMPTY_SET;
    for ( Object member : members )
      users.add( new Value( ( (User) ( (WorkflowUser) member ).getRealUser() ).getId().intValue() ) );
    document.setValue( "Users", new Value( users ) );
    document.setValue( "State", ballot.getState() );
    document.setValue( "VotedBy", ballot.getVotedBy() == null ? new Value( Value.INTEGER )
        : new Value( ( (User) ballot.getVotedBy().getRealUser() ).getId().intValue() ) );
    document.setValue( "Comment", ballot.getComment() );
    return document;
  }

  /**
   * Reads the kept workflows, once, when the registry is first used: osworkflow's entries, steps and
   * variables, and each workflow with its ballots (its session is the voter's, see vote). A workflow
   * whose configuration, class or initiator is gone is not read again (said in the log).
   */
  private synchronized void read() {
    if ( read )
      return;
    read = true;
    kept = application == null ? null : application.getDatastore( DATASTORE );
    if ( kept == null )
      return;
    List<Document> steps = documents( "WorkflowStep" );
    // the most recent step first, as osworkflow keeps the history
    Collections.reverse( steps );
    for ( Document d : steps ) {
      com.infodesire.v20.document.Collection previous = d.collectionValue( "PreviousSteps" );
      long[] previousIds = new long[ previous == null ? 0 : previous.size() ];
      for ( int i = 0; i < previousIds.length; i++ )
        previousIds[ i ] = previous.get( i ).longValue();
      SimpleStep step = new SimpleStep( number( d, "WorkflowStep" ), number( d, "Workflow" ), d.intValue( "Step" ),
          d.intValue( "Action" ), d.stringValue( "Owner" ), date( d, "StartDate" ), date( d, "DueDate" ),
          date( d, "FinishDate" ), d.stringValue( "Status" ), previousIds, d.stringValue( "Caller" ) );
      store.steps( d.booleanValue( "Current" ) ? store.currentSteps : store.historySteps, step.getEntryId() ).add( step );
      store.nextStepId = Math.max( store.nextStepId, step.getId() + 1 );
    }
    List<Document> ballots = documents( "Ballot" );
    WorkflowConfigRealm realm = application.getComponentOfType( WorkflowConfigRealm.class );
    for ( Document d : documents( "Workflow" ) ) {
      long id = number( d, "Workflow" );
      store.entries.put( id, new SimpleWorkflowEntry( id, d.stringValue( "Name" ), d.intValue( "EntryState" ) ) );
      store.nextEntryId = Math.max( store.nextEntryId, id + 1 );
      if ( kept.exists( "WorkflowVariables", String.valueOf( id ) ) ) {
        Document variables = kept.load( "WorkflowVariables", String.valueOf( id ) );
        PropertySet ps = store.getPropertySet( id );
        for ( int i = 0; i < variables.size(); i++ ) {
          if ( !variables.getName( i ).equals( "WorkflowVariables" ) )
            ps.setObject( variables.getName( i ), new Value( variables.getValue( i ) ) );
        }
      }
      WorkflowConfig config = realm == null ? null
          : (WorkflowConfig) realm.find( WorkflowConfigRealmType.WORKFLOW_CONFIG, d.stringValue( "Config" ) );
      WorkflowClass workflowClass = config == null ? null : getWorkflowClass( config.getWorkflowName() );
      User user = application.getAccessManager().getUserById( Integer.valueOf( d.intValue( "Initiator" ) ) );
      if ( config == null || workflowClass == null || user == null ) {
        logger.warn( "Workflow " + d.stringValue( "Name" ) + " #" + id + " is not read again: its configuration, class or initiator is gone" );
        continue;
      }
      Instance instance = new Instance( null, config, workflowClass, userManager.register( user ), user );
      instance.id = id;
      instance.stage = d.intValue( "Stage" );
      instance.state = d.intValue( "State" );
      instance.standardApprovalRejectionNotifications = d.booleanValue( "Notifications" );
      for ( Document b : ballots ) {
        if ( number( b, "Workflow" ) == id )
          instance.ballots.add( ballot( b, id ) );
      }
      instances.put( id, instance );
    }
  }

  /** The kept ballot: its voter made again from the users' ids, its vote cast again. */
  private Ballot ballot( Document d, long id ) {
    com.infodesire.v20.access.AccessManager accessManager = application.getAccessManager();
    Voter voter;
    com.infodesire.v20.document.Collection users = d.collectionValue( "Users" );
    if ( d.booleanValue( "Group" ) ) {
      SimpleWorkflowUserGroup group = new SimpleWorkflowUserGroup( d.stringValue( "Voter" ) );
      for ( int i = 0; users != null && i < users.size(); i++ )
        group.add( userManager.register( accessManager.getUserById( Integer.valueOf( users.get( i ).intValue() ) ) ) );
      voter = group;
    } else {
      voter = new BsmWorkflowUser( accessManager.getUserById( Integer.valueOf( users.get( 0 ).intValue() ) ) );
    }
    Ballot ballot = new Ballot( id, d.intValue( "Stage" ), voter );
    if ( d.intValue( "State" ) != Ballot.OPEN ) {
      User votedBy = accessManager.getUserById( Integer.valueOf( d.intValue( "VotedBy" ) ) );
      ballot.vote( userManager.register( votedBy ), d.intValue( "State" ) == Ballot.APPROVED, d.stringValue( "Comment" ) );
    }
    return ballot;
  }

  /** The kept documents of the type, by their number (the first part of their key). */
  private List<Document> documents( String type ) {
    CollectionDocument found = kept.query( Query.create( false, type ) );
    List<Document> documents = new ArrayList<Document>();
    for ( int i = 0; i < found.getDocumentCount(); i++ )
      documents.add( found.getDocument( i ) );
    documents.sort( ( a, b ) -> a.stringValue( a.getType() ).length() != b.stringValue( b.getType() ).length()
        ? a.stringValue( a.getType() ).length() - b.stringValue( b.getType() ).length()
        : a.stringValue( a.getType() ).compareTo( b.stringValue( b.getType() ) ) );
    return documents;
  }

  private static long number( Document d, String field ) {
    return Long.parseLong( d.stringValue( field ) );
  }

  private static Date date( Document d, String field ) {
    return d.getValue( field ) == null || d.getValue( field ).isNull() ? null : d.dateTimeValue( field ).getTime();
  }

  // ----- The running workflow -----

  public static class Instance {

    public static final int RUNNING = 0;
    public static final int APPROVED = 1;
    public static final int REJECTED = 2;

    private long id;
    private Application application;
    private final WorkflowConfig config;
    private final WorkflowClass workflowClass;
    private final WorkflowUser initiator;
    private final User user;
    private final List<Ballot> ballots = new ArrayList<Ballot>();
    private int stage;
    private int state = RUNNING;
    private boolean standardApprovalRejectionNotifications = true;
    private DataItem contextItem;

    Instance( Application application, WorkflowConfig config, WorkflowClass workflowClass,
        WorkflowUser initiator, User user ) {
      this.application = application;
      this.config = config;
      this.workflowClass = workflowClass;
      this.initiator = initiator;
      this.user = user;
    }

    public long getId() {
      return id;
    }

    public String getName() {
      return config.getWorkflowName();
    }

    public Application getApplication() {
      return application;
    }

    public WorkflowConfig getConfig() {
      return config;
    }

    public WorkflowClass getWorkflowClass() {
      return workflowClass;
    }

    public WorkflowUser getInitiator() {
      return initiator;
    }

    public List<Ballot> getBallots() {
      return ballots;
    }

    public int getStage() {
      return stage;
    }

    public int getState() {
      return state;
    }

    public boolean getStandardApprovalRejectionNotifications() {
      return standardApprovalRejectionNotifications;
    }

    public void setStandardApprovalRejectionNotifications( boolean send ) {
      standardApprovalRejectionNotifications = send;
    }

    public DataItem getContextItem() {
      return contextItem;
    }

    public void setContextItem( DataItem contextItem ) {
      this.contextItem = contextItem;
    }

  }

  // ----- osworkflow plumbing -----

  /** osworkflow's engine with the host's action context as its "context". */
  private static class Engine extends AbstractWorkflow {

    Engine( BsmActionContext context ) {
      this.context = context;
    }

  }

  /**
   * osworkflow's store of the registry's workflows: their entries, current and history steps (the
   * most recent first) and one property set each, held in memory (save and read keep them).
   */
  private static class Store implements WorkflowStore {

    private final Map<Long, SimpleWorkflowEntry> entries = new ConcurrentHashMap<Long, SimpleWorkflowEntry>();
    private final Map<Long, List<Step>> currentSteps = new ConcurrentHashMap<Long, List<Step>>();
    private final Map<Long, List<Step>> historySteps = new ConcurrentHashMap<Long, List<Step>>();
    private final Map<Long, PropertySet> propertySets = new ConcurrentHashMap<Long, PropertySet>();
    private long nextEntryId = 1;
    private long nextStepId = 1;

    public void init( Map props ) {
    }

    public synchronized WorkflowEntry createEntry( String workflowName ) {
      SimpleWorkflowEntry entry = new SimpleWorkflowEntry( nextEntryId++, workflowName, WorkflowEntry.CREATED );
      entries.put( entry.getId(), entry );
      return entry;
    }

    public WorkflowEntry findEntry( long entryId ) throws StoreException {
      WorkflowEntry entry = entries.get( entryId );
      if ( entry == null )
        throw new StoreException( "No workflow entry #" + entryId );
      return entry;
    }

    public void setEntryState( long entryId, int state ) throws StoreException {
      ( (SimpleWorkflowEntry) findEntry( entryId ) ).setState( state );
    }

    public synchronized Step createCurrentStep( long entryId, int stepId, String owner, Date startDate, Date dueDate,
        String status, long[] previousIds ) {
      SimpleStep step = new SimpleStep( nextStepId++, entryId, stepId, 0, owner, startDate, dueDate, null, status,
          previousIds, null );
      steps( currentSteps, entryId ).add( step );
      return step;
    }

    public List findCurrentSteps( long entryId ) {
      return new ArrayList<Step>( steps( currentSteps, entryId ) );
    }

    public List findHistorySteps( long entryId ) {
      return new ArrayList<Step>( steps( historySteps, entryId ) );
    }

    public Step markFinished( Step step, int actionId, Date finishDate, String status, String caller ) {
      SimpleStep finished = (SimpleStep) step;
      finished.setActionId( actionId );
      finished.setFinishDate( finishDate );
      finished.setStatus( status );
      finished.setCaller( caller );
      return finished;
    }

    public synchronized void moveToHistory( Step step ) {
      steps( currentSteps, step.getEntryId() ).remove( step );
      steps( historySteps, step.getEntryId() ).add( 0, step );
    }

    /** The store answers no queries (the program makes none). */
    public List query( WorkflowQuery query ) {
      return Collections.EMPTY_LIST;
    }

    public List query( WorkflowExpressionQuery query ) {
      return Collections.EMPTY_LIST;
    }

    public PropertySet getPropertySet( long entryId ) {
      PropertySet ps = propertySets.get( entryId );
      if ( ps == null ) {
        MemoryPropertySet memory = new MemoryPropertySet();
        memory.init( new HashMap(), new HashMap() );
        ps = memory;
        propertySets.put( entryId, ps );
      }
      return ps;
    }

    private synchronized List<Step> steps( Map<Long, List<Step>> steps, long entryId ) {
      List<Step> list = steps.get( entryId );
      if ( list == null ) {
        list = Collections.synchronizedList( new ArrayList<Step>() );
        steps.put( entryId, list );
      }
      return list;
    }

  }

  private class Config implements Configuration {

    public boolean isInitialized() {
      return true;
    }

    public String getPersistence() {
      return "memory";
    }

    public Map getPersistenceArgs() {
      return Collections.EMPTY_MAP;
    }

    public WorkflowDescriptor getWorkflow( String name ) throws FactoryException {
      return getDescriptor( name );
    }

    public String[] getWorkflowNames() {
      return descriptors.keySet().toArray( new String[ 0 ] );
    }

    public WorkflowStore getWorkflowStore() throws StoreException {
      return store;
    }

    public void load( URL url ) {
    }

    public boolean removeWorkflow( String name ) {
      return descriptors.remove( name ) != null;
    }

    public boolean saveWorkflow( String name, WorkflowDescriptor descriptor, boolean replace ) {
      descriptors.put( name, descriptor );
      return true;
    }

  }

}
