/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package gov.welbelio.nls.dtb.exception;

public class BookSizeExceedException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public BookSizeExceedException(String msg){
		super(msg);
	}

}
