/*
 * Severity choices that Log4jHelper.configure maps one-to-one onto Log4j2 levels.
 */
package gov.welbelio.nls.dtb.log;

public enum Log4jEventLevel
{
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL;
}
