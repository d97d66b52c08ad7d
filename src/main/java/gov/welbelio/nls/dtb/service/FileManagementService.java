/*
 * Declares an empty class with no fields or methods.
 */
package gov.welbelio.nls.dtb.service;

public class FileManagementService {
}
