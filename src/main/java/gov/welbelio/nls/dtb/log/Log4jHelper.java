/*
 * Routes application logging to Log4j2 and error reports to Sentry. The static configure method
 * replaces the Log4j2 root logger with one that writes both to the console and to a size-rolled
 * file under the app's external storage, filtered at the chosen level. getLog4JLogger then hands
 * out wrappers around named Log4j2 loggers, and their error and fatal calls also send the message,
 * plus any throwable, to Sentry. The Log4jHelperInterface methods look up a named wrapper in a
 * per-instance cache and log through it. Loggers used before configure runs follow whatever
 * configuration Log4j2 already had.
 */
package gov.welbelio.nls.dtb.log;

import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.dao.Log4jHelperInterface;

import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * 
 * This helper class logs all events that occur in the player.
 *
 */
public class Log4jHelper implements Log4jHelperInterface 
{

    
    /**
     * Null until getLog4JLogger assigns it; every logging method checks it, so a wrapper created
     * with the plain constructor logs nothing locally.
     */
    private Logger mLogger = null;

    /**
     * Static so the level chosen by configure applies to every appender reference and to the root
     * logger it builds; it keeps the new value even if the rest of configure then fails.
     */
    private static Level LOG_LEVEL = Level.TRACE;
    private static final String LOG_NAME = "nls-dtb.log";
    private static final String LOG_PATTERN = "%d %-5p [THREAD ID=%t] [%c{2}]-[%L] %m%n";
    /**
     * Highest archive index; with a minimum of 1, at most three rolled files, nls-dtb_1.log
     * through nls-dtb_3.log, exist beside the live nls-dtb.log.
     */
    private static final String LOG_ROLLOVER_STRATEGY = "3";
    /**
     * The live file is rolled over once it grows past this size.
     */
    private static final String LOG_FILE_SIZE = "1MB";
    /**
     * %i is replaced by the archive index that the rollover strategy picks.
     */
    private static final String LOG_NAME_PATTERN = "nls-dtb_%i.log";
    /**
     * These names both build the appenders and are referred to by the AppenderRef entries in
     * configure, so each pair must match exactly.
     */
    private static final String ROLLING_APPENDER_NAME = "FILE_APPERNDER";
    private static final String CONSOLE_APPENDER_NAME = "CONSOLE_APPENDER";

    /**
     * Created lazily in getLogger; it holds one wrapper per logger name for this instance only, so
     * separate instances keep separate caches.
     */
    private HashMap<String, Log4jHelper> log4jClasses = null;
    private static final String TAG = Log4jHelper.class.getName();

    /**
     * Sets LOG_LEVEL from the enum, then builds the file and console appenders and installs a
     * fresh root logger that uses them. Any exception is reported to logcat and Sentry and then
     * swallowed, leaving whatever Log4j2 configuration was already active.
     */
    public static void configure(Log4jEventLevel log4eventLevel)
    {
        switch (log4eventLevel)
        {
            case TRACE:
                LOG_LEVEL = Level.TRACE;
                break;

            case DEBUG:
                LOG_LEVEL = Level.DEBUG;
                break;

            case INFO:
                LOG_LEVEL = Level.INFO;
                break;

            case WARN:
                LOG_LEVEL = Level.WARN;
                break;

            case ERROR:
                LOG_LEVEL = Level.ERROR;
                break;

            case FATAL:
                LOG_LEVEL = Level.FATAL;
                break;

        }

        try
        {

            // The log directory is created up front, including any missing parents, so the rolling
            // file can be opened there.
            final String LOG_DIR = AppUtils.getAppExternalStorageRoot() + File.separator + "logs";
            File fileDir = new File(LOG_DIR);

            if(!fileDir.exists())
            {
            	fileDir.mkdirs();
            }

            String logDir = LOG_DIR + File.separator;
            // Changes are made to the live configuration of the current context and only reach
            // existing loggers at updateLoggers.
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            Configuration config = ctx.getConfiguration();

            // Both appenders share this layout, so console and file lines look the same; %L prints
            // the calling line, which needs location info enabled on the root logger below.
            PatternLayout layout = PatternLayout.newBuilder().withPattern(LOG_PATTERN).withCharset(Charset.defaultCharset()).build();
            SizeBasedTriggeringPolicy sizeBasedTriggeringPolicy = SizeBasedTriggeringPolicy.createPolicy(LOG_FILE_SIZE);

            DefaultRolloverStrategy rolloverStrategy = DefaultRolloverStrategy.newBuilder().withMax(LOG_ROLLOVER_STRATEGY).withMin("1").withConfig(config).build();

            String fileNamepattern = logDir + LOG_NAME;
            String dateStamp = logDir + LOG_NAME_PATTERN;

            // Created here so that the size policy has a manager to initialize against before the
            // appender is built.
            RollingFileManager fileManager = RollingFileManager.getFileManager(fileNamepattern, dateStamp, true, false, sizeBasedTriggeringPolicy, rolloverStrategy, null,
                    layout, 1024, true, true, null, null, null, config);

            // Gives the policy the manager whose file size it compares against the 1MB limit.
            sizeBasedTriggeringPolicy.initialize(fileManager);

            // Append mode keeps earlier logs across restarts, createOnDemand defers creating the
            // file until the first event is written, and immediate flush writes each event out as
            // it is logged.
            RollingFileAppender rollingFileAppender = RollingFileAppender.newBuilder().setConfiguration(config).withPolicy(sizeBasedTriggeringPolicy).setName(ROLLING_APPENDER_NAME).withFileName(logDir + LOG_NAME).withFilePattern(logDir + LOG_NAME_PATTERN).setLayout(layout).withAppend(true).withImmediateFlush(true).withStrategy(rolloverStrategy).withCreateOnDemand(true).withImmediateFlush(true).withBufferSize(1024).build();
            
            // Appenders must be started before loggers route events to them.
            rollingFileAppender.start();
            // The appender holds its own reference to the same manager, so this one is released.
            fileManager.close();
            

            ConsoleAppender consoleAppender = ConsoleAppender.newBuilder().setName(CONSOLE_APPENDER_NAME).setLayout(layout).build();
            
            consoleAppender.start();
            
            
            // Each reference carries LOG_LEVEL as its threshold, so both targets drop events below
            // the configured level.
            AppenderRef[] refs = new AppenderRef[] {AppenderRef.createAppenderRef(CONSOLE_APPENDER_NAME, LOG_LEVEL, null),
            		AppenderRef.createAppenderRef(ROLLING_APPENDER_NAME, LOG_LEVEL, null)
            };
            
            // The empty name makes this the root logger; additivity is true and includeLocation is
            // "true", which the %L line number in the pattern needs.
            LoggerConfig rootConfig = LoggerConfig.createLogger(true, LOG_LEVEL , "", "true" , refs, null, config, null);
            // The refs only name the appenders; adding the instances is what links this logger
            // config to the started appenders.
            rootConfig.addAppender(rollingFileAppender, LOG_LEVEL, null);
            rootConfig.addAppender(consoleAppender, LOG_LEVEL, null);
            
            // The previous root is kept so its appenders can be stopped after the swap.
            LoggerConfig oldRootConfig = config.getLoggers().get("");
            config.removeLogger("");
            config.addLogger("", rootConfig);

            // Pushes the new configuration to all existing loggers; only from this point do they
            // use the new root.
            ctx.updateLoggers(config);

            // Old appenders are stopped only after updateLoggers, when loggers already point at
            // the new ones; with no previous root, nothing is stopped.
            if(oldRootConfig != null)
            {
                for(Appender appender : oldRootConfig.getAppenders().values())
                {
                    appender.stop();
                }
            }
            
            // This first message through the new setup appears only when LOG_LEVEL is TRACE, DEBUG
            // or INFO.
            LogManager.getLogger(Log4jHelper.class).info("Log4j2 is successfully configured.");
            
        }
        catch (Exception ex)
        {
            // Log4j2 may not be usable here, so the failure goes to stdout, to logcat through
            // SentryLogcatAdapter, and to Sentry instead.
            System.out.println(ex);
            String msg = "Error initializing the Log4j2" + ex.toString();
            SentryLogcatAdapter.e(TAG, msg);

            Sentry.captureMessage(TAG + msg, SentryLevel.ERROR);

        }
    }
    
    /**
     * Returns a new wrapper on every call without caching it; LogManager itself returns the same
     * Log4j2 logger for the same name.
     */
    public static Log4jHelper getLog4JLogger(String className)
    {
    	Log4jHelper log4J = new Log4jHelper();
    	
    	log4J.mLogger = LogManager.getLogger(className);
    	
    	return log4J;
    }

    public void trace(String message)
    {
        if(mLogger != null)
        {
            mLogger.trace(message);
        }
    }

    public void debug(String message)
    {
        if(mLogger != null)
        {
            mLogger.debug(message);
        }
    }

    public void info(String message)
    {
        if(mLogger != null)
        {
            mLogger.info(message);
        }
    }

    public void warn(String message)
    {
        if(mLogger != null)
        {
            mLogger.warn(message);
        }
    }

    /**
     * Sentry receives the message even when no local logger is set, and regardless of LOG_LEVEL.
     */
    public void error(String message)
    {
        if(mLogger != null)
        {
            mLogger.error(message);
        }
        //The Sentry logger 
        Sentry.captureMessage(message, SentryLevel.ERROR);
    }

    /**
     * Builds the stack text by hand: an IOException "x" thrown in A.b becomes
     * "java.io.IOException: x\n\tat A.b(A.java:1)\n", appended to the message after a newline.
     * Only the top throwable's frames are included, not its causes. The message and the throwable
     * are then sent to Sentry separately.
     */
    public void error(String message, Throwable stackt)
    {
        if(mLogger != null)
        {
            String trace = stackt.toString() + "\n";
            StackTraceElement[] str1 = stackt.getStackTrace();

            for(int k = 0; k < str1.length; k++)
            {
                trace = trace + "\t" + str1[k].toString() + "\n";
            }

            mLogger.error(message + "\n" + trace);
        }
        //The Sentry logger 
        Sentry.captureMessage(message, SentryLevel.ERROR);
        Sentry.captureException(stackt);
    }

    /**
     * Like error, it also sends the message to Sentry, at FATAL severity, whether or not a local
     * logger is attached.
     */
    public void fatal(String message)
    {
        if(mLogger != null)
        {
            mLogger.fatal(message);
        }
        //The Sentry logger 
        Sentry.captureMessage(message, SentryLevel.FATAL);
    }

    /**
     * Returns false when no logger is attached, so callers treat info logging as off.
     */
    public boolean isInfoEnabled()
    {
        if(mLogger != null)
        {
            return(mLogger.isInfoEnabled());
        }

        return(false);
    }

    /**
     * Resolves the named wrapper from this instance's cache, logs at error level, and reports the
     * message to Sentry independently of the local level.
     */
    @Override
    public void Log4jError(String log_name,String message)
    {
        Log4jHelper log4j = getLogger(log_name);
        if(log4j.mLogger != null)
        {
            log4j.mLogger.error(message);
        }
        //Error message to server
        Sentry.captureMessage(message, SentryLevel.ERROR);
    }


    /**
     * Uses the same trace format as error(String, Throwable), but builds it before the lookup, so
     * stackt must be non-null even when no logger is attached.
     */
    @Override
    public void Log4jError(String log_name,String message, Throwable stackt)
    {
        String trace = stackt.toString() + "\n";
        StackTraceElement[] str1 = stackt.getStackTrace();

        for(int k = 0; k < str1.length; k++)
        {
            trace = trace + "\t" + str1[k].toString() + "\n";
        }

        Log4jHelper log4j = getLogger(log_name);
        if(log4j.mLogger != null)
        {
            log4j.mLogger.error(message + "\n" + trace);
        }
        //send error message to server
        Sentry.captureMessage(message, SentryLevel.ERROR);
        //send error exception to server
        Sentry.captureException(stackt);
    }


    /**
     * Goes through debug, so unlike the error variants nothing reaches Sentry.
     */
    @Override
    public void Log4jDebug(String log_name,String message)
    {
        Log4jHelper log4j = getLogger(log_name);
        log4j.debug(message); 
    }
    
    /**
     * The first request for a name creates a wrapper through getLog4JLogger and stores it; later
     * requests with the same name return that stored wrapper.
     */
    private Log4jHelper getLogger(String name)
    {
        if(log4jClasses==null)
        log4jClasses = new HashMap<>();
        
        Log4jHelper log4j = log4jClasses.get(name);
        if(log4j == null)
        {
            log4j = getLog4JLogger(name);
            log4jClasses.put(name, log4j);
        }
        return log4j;
    }


}
