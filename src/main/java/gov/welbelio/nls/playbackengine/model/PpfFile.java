package gov.welbelio.nls.playbackengine.model;

/**
 * The package file of a protected book. It holds the same metadata as an OPF file.
 */
public class PpfFile extends OpfFile {

}
