package de.norvovex.pmkernel2.entities;

import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

public interface Todo extends Entity {

    public final static String DEFAULT_Id = null;

    public final static Todo DEFAULT_ParentTodo = null;

    /**
     * Of all the defaults in this interface, this is the only one that is not null, so an
     * implementation falling back to defaults reports an unset state as "Recorded".
     */
    public final static String DEFAULT_State = "Recorded";

    public final static Date DEFAULT_Date = null;

    public final static String DEFAULT_Name = null;

    public final static String DEFAULT_Note = null;

    public final static Employee DEFAULT_Employee = null;

    /**
     * Raw Collection: the element type is not fixed here, so callers must cast what they take out
     * of getSubTodos.
     */
    public final static Collection DEFAULT_SubTodos = null;

    public final static Customer DEFAULT_Customer = null;

    public final static Contact DEFAULT_Contact = null;

    public final static Job DEFAULT_Job = null;

    public String getId();
    public void setId( String value );
    public boolean getNull_Id();
    public void setNull_Id();

    public Todo getParentTodo() throws DataNotFoundException;
    public void setParentTodo( Todo value );
    public boolean getNull_ParentTodo();
    public void setNull_ParentTodo();

    public String getState();
    public void setState( String value );
    public boolean getNull_State();
    public void setNull_State();

    public Date getDate();
    public void setDate( Date value );
    public boolean getNull_Date();
    public void setNull_Date();

    public String getName();
    public void setName( String value );
    public boolean getNull_Name();
    public void setNull_Name();

    public String getNote();
    public void setNote( String value );
    public boolean getNull_Note();
    public void setNull_Note();

    public Employee getEmployee() throws DataNotFoundException;
    public void setEmployee( Employee value );
    public boolean getNull_Employee();
    public void setNull_Employee();

    /**
     * Unlike the single references, this getter declares no DataNotFoundException.
     */
    public Collection getSubTodos();
    public void setSubTodos( Collection value );
    public boolean getNull_SubTodos();
    public void setNull_SubTodos();

    public Customer getCustomer() throws DataNotFoundException;
    public void setCustomer( Customer value );
    public boolean getNull_Customer();
    public void setNull_Customer();

    public Contact getContact() throws DataNotFoundException;
    public void setContact( Contact value );
    public boolean getNull_Contact();
    public void setNull_Contact();

    public Job getJob() throws DataNotFoundException;
    public void setJob( Job value );
    public boolean getNull_Job();
    public void setNull_Job();

}
