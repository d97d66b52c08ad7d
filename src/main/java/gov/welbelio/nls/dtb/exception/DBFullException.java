/*
 * Unchecked exception holding only a caller-supplied message, with no cause or extra state.
 */
package gov.welbelio.nls.dtb.exception;

public class DBFullException extends RuntimeException {

	public DBFullException(String msg){
		super(msg);
	}
	
}
