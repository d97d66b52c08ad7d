/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package gov.welbelio.nls.dtb.exception;

public class DTBFileReadException extends Exception {

	private static final long serialVersionUID = -8012997853665470421L;
	
	public DTBFileReadException(String msg){
		super(msg);
	}

}
