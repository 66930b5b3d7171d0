/*
 * Declares one version of a ModuleHead with its number, state, validity and release dates, release
 * index, patch, rules and file count. nextVersion steps on to the following version.
 */
package de.norvovex.pmkernel;

import java.util.Date;

public interface ModuleVersion extends Entity {

	public ModuleHead getModuleHead();

	public void setModuleHead(ModuleHead moduleHead);

	public boolean isCurrentTargetVersion();

	public ModuleVersion nextVersion();

	public String getName();

	public void setName(String name);

	public String getVersionNumber();

	public void setVersionNumber(String versionNumber);

	public String getDescription();

	public void setDescription(String description);

	public Date getVersionDate();

	public void setVersionDate(Date versionDate);

	public String getVersionState();

	public void setVersionState(String versionState);

	public Date getValidFrom();

	public void setValidFrom(Date validFrom);

	/**
	 * Read-only in this interface: there is no setReleaseDate, unlike the validity dates on either
	 * side.
	 */
	public Date getReleaseDate();

	public Date getValidTo();

	public void setValidTo(Date validTo);

	public String getReleaseIndex();

	public void setReleaseIndex(String releaseIndex);

	public String getPatch();

	public void setPatch(String patch);

	public String getRules();

	public void setRules(String rules);

	public int getNumberOfFiles();

	public void setNumberOfFiles(int numberOfFiles);

	public String getNote();

	public void setNote(String note);

}
