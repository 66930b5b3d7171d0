package de.norvovex.pmkernel;

public interface Currency extends Entity {

	public void setId(String id);

	public String getPrintConstant();

	public void setPrintConstant(String printConstant);

}

