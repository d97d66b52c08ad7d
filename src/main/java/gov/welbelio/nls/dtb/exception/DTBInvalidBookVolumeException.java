/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package gov.welbelio.nls.dtb.exception;

public class DTBInvalidBookVolumeException extends Exception {
	
	private static final long serialVersionUID = 2004733302275543408L;
	
	public DTBInvalidBookVolumeException(String msg){
		super(msg);
	}

}
