/*
 * Lists the failure kinds for opening and reading a book, each carrying a lowercase string code;
 * DTBRuntimeException passes that code as its message.
 */
package gov.welbelio.nls.playbackengine.exception;

/**
 * The <code>Error</code> object that contains the 9 possible error types for this library
 */
public enum DTBErrorCode {
	FILE_NOT_FOUND("file_not_found"),
	UNKNOWN_ERROR("unknown_error"),
	BOPF_FILE_NOT_FOUND_ERROR("bopf_file_not_found"),
	BOPF_FILE_PROCESSING_ERROR("bopf_file_processing_error"),
	PPF_FILE_NOT_FOUND_ERROR("ppf_file_not_found"),
	PPF_FILE_PROCESSING_ERROR("ppf_file_processing_error"),
	OPF_FILE_NOT_FOUND_ERROR("opf_file_not_found"),
	OPF_FILE_PROCESSING_ERROR("opf_file_processing_error"),
	AO_FILE_NOT_FOUND_ERROR("ao_file_not_found");

	String  code;

	DTBErrorCode(String code) {
		this.code = code;
	}
	
	/**
	 * Returns the string given to the constructor, not the constant's name.
	 */
	public String getCode() {
		return code;
	}


}
