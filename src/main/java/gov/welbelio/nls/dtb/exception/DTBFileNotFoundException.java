/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package gov.welbelio.nls.dtb.exception;

public class DTBFileNotFoundException extends Exception {

	private static final long serialVersionUID = -4236097886009707257L;
	
	public DTBFileNotFoundException(String msg){
		super(msg);
	}

}
