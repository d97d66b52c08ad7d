/*
 * Decides at startup whether to open the login screen or the main screen, re-authenticating stored
 * credentials when needed. handleAppStartup sends a user with no previous login, or with no
 * storage preference, to UserLoginActivity; otherwise it loads bookshelf data and branches on
 * connectivity. When offline, the user goes straight to MainActivity. When online, a missing
 * stored user leads to login, and a recent login schedules background downloads and opens
 * MainActivity. An outdated login runs RESTUserLoginHelper.doLoginTask synchronously and picks the
 * screen from its status string.
 */
package gov.welbelio.nls.dtb.helper;

import android.content.Context;
import android.content.Intent;

import gov.welbelio.nls.dtb.activity.MainActivity;
import gov.welbelio.nls.dtb.activity.UserLoginActivity;
import gov.welbelio.nls.dtb.log.Log4jEventLevel;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BardBook;
import gov.welbelio.nls.dtb.model.UserInfo;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.util.AppUtils;

/**
 * This class implements login helper operations
 */
public class UserLoginHelper
{
    private static final String TAG = "UserLoginHelper";
    private static final Log4jHelper log = Log4jHelper.getLog4JLogger(TAG);

    /**
     * Used for preferences, services and starting activities; both screens start with
     * FLAG_ACTIVITY_NEW_TASK, so this context need not be an Activity.
     */
    Context mContext;

    /**
     * Case-insensitive match on the item format; a null format gives false rather than throwing,
     * and isBrailleFile below works the same way for braille.
     */
    public static boolean isAudioFile (BardBook book)
    {
        return (book.getItemFormat() != null) &&
                book.getItemFormat().equalsIgnoreCase("audio");
    }

    public static boolean isBrailleFile (BardBook book)
    {
        return (book.getItemFormat() != null) &&
                book.getItemFormat().equalsIgnoreCase("braille");
    }

    public UserLoginHelper (Context context)
    {
        mContext = context;
    }

    public void handleAppStartup()
    {
        // A null storage preference counts as incomplete setup even for a returning user, so the
        // login screen is shown again.
        if (SecurityUtil.isUserLoggedInBefore(mContext))
        {
            // the user should have selected the storage type.
            if (AppUtils.getAppStoragePreference() == null)
            {
                log.debug("UserLoginHelper" + "user has not set storage selection.. so take to login page.");

                goToUserLoginActivity();

            }
            else
            {
                // initializeData is called before any network check, so it runs on both the online
                // and offline paths.
                BookshelfService bookshelfService = BookshelfService.getInstance(mContext);

                // load the bookshelf data
                bookshelfService.initializeData();

                log.debug("UserLoginHelper" + "since user has logged in before and within 90 days, perform other startup activities.");
                handlePreviouslyLoggedInUser(bookshelfService);
            }
        }
        else
        {
            log.debug("UserLoginHelper" + "user did not login before, so take user to login page.");

            goToUserLoginActivity();
        }
    }

    /* handle only when a user has logged in earlier */
    private void handlePreviouslyLoggedInUser (BookshelfService bookshelfService)
    {
        log.debug("UserLoginHelper" + "handlePreviouslyLoggedInUser() is called.");
        if (AppUtils.hasConnection(mContext))
        {
            log.debug("UserLoginHelper" + "** hasConnection - true");
            handleConnectionAvailable(bookshelfService);
        }
        else
        {
            log.debug("UserLoginHelper" + "*** has not conntected..");
            handleConnectionNotAvailable(bookshelfService);
        }
    }

    private void handleConnectionNotAvailable (BookshelfService bookshelfService)
    {
    	// When offline, no re-authentication is attempted, and a returning user reaches
    	// MainActivity on stored state alone.
    	launchNextScreen(bookshelfService);
    }

    // This function launch the next Activity
    public void launchNextScreen (BookshelfService bookshelfService)
    {
        // make sure no verbose log messages will be logged
        Log4jHelper.configure(Log4jEventLevel.ERROR);

        log.debug("UserLoginHelper" + "There are books in bookshelf, so taking the user to bookshelf.");
        // NEW_TASK together with CLEAR_TASK removes any existing activities in the task, so Back
        // does not return to the login screen.
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    // Re-authenticates the stored user when the last login is too old
    private void handleConnectionAvailable(BookshelfService bookshelfService) {

        log.debug("UserLoginHelper" + "connection is available, so try to authenticate.");
        // Without a stored user there are no credentials to replay, so the user has to log in
        // manually.
        UserInfo userInfo = SecurityUtil.getLoggedInUser(mContext);
        UserActivityService userActivityService = UserActivityService
                .getInstance(mContext);
        if (userInfo == null) {
            log.debug("UserLoginHelper" + "unable to read the login info.");
            goToUserLoginActivity();

        } else {
            if (userActivityService.isLastLoginExceeded()) {

            	RESTUserLoginHelper userLoginRESTHelper = new RESTUserLoginHelper(mContext);
                // The network call runs synchronously on whatever thread called handleAppStartup,
                // and on success it stores a new login time.
                String loginStatusValue = userLoginRESTHelper.doLoginTask(userInfo.getUsername(), userInfo.getPassword());
                           
            	if(loginStatusValue.equals(RESTUserLoginHelper.LOGIN_STATUS_SUCCESS))
                {
                    log.debug("UserLoginHelper" + "network is on, login is successful.");
                    // If the login is success then we schedule
                    // BookDownloadService.
                    AppUtils.scheduleBookDownloadBackgroundService();
                    launchNextScreen(bookshelfService);
                }
                else if (loginStatusValue
                        .equals("CONNECTION_TIME_OUT_ERROR"))
                {
                    // A timeout is treated as a pass for a user who authenticated before; only an
                    // error or invalid status sends the user back to login.
                    log.debug("UserLoginHelper" + "connection is timedout and user earlier authenticated, take to next screen.");
                    launchNextScreen(bookshelfService);
                }
                else
                {
                    log.debug("UserLoginHelper" + "network is on, and failed to authenticate the user..");
                    goToUserLoginActivity();
                }

            } else {
                // The last login is recent enough, so schedule
                // BookDownloadService.
                AppUtils.scheduleBookDownloadBackgroundService();
                launchNextScreen(bookshelfService);
            }
        }
    }

    /**
     * Starts the login screen without clearing the task, unlike launchNextScreen.
     */
    public void goToUserLoginActivity ()
    {
        Intent nextActivity = new Intent(mContext,
            UserLoginActivity.class);
        nextActivity
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(nextActivity);
    }
}
