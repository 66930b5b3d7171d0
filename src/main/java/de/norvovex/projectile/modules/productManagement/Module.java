package de.norvovex.projectile.modules.productManagement;

import com.infodesire.v20.entity.Entity;

/**
 * The configuration entity of the product management module (type MODULE of the product
 * management config realm): its name, where it runs, its class and whether access rights are
 * inherited. The id is the name.
 */
public interface Module extends Entity {

	String getName();
	void setName(String value);
	boolean getNull_Name();
	void setNull_Name();
	boolean getInServer();
	void setInServer(boolean value);
	boolean getNull_InServer();
	void setNull_InServer();
	boolean getInClient();
	void setInClient(boolean value);
	boolean getNull_InClient();
	void setNull_InClient();
	String getClassname();
	void setClassname(String value);
	boolean getNull_Classname();
	void setNull_Classname();
	boolean getInheritAccessRights();
	void setInheritAccessRights(boolean value);
	boolean getNull_InheritAccessRights();
	void setNull_InheritAccessRights();

}
