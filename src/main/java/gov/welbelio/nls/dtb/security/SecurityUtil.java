/*
 * Keeps login credentials, the device RSA private key and a content AES key in app-private files,
 * each sealed by encrypt. encrypt derives an AES-256 key by PBKDF2 from a fixed passphrase and a
 * fresh salt, then joins the Base64 salt, IV and ciphertext with ']'.
 * getUserCredentialWithAutoLogin calls relogin, posts system-message and password dialogs to the
 * main looper, then polls the volatile showBusy flag until a dialog callback clears it, so it must
 * run off the main thread. Static fields such as loginStatus, mSysMsgs and loginResponse carry
 * state between that thread, the callbacks and relogin. Backup methods copy credentials, key and
 * server choice aside, and checkRestoreBardAccount copies them back.
 */
package gov.welbelio.nls.dtb.security;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import de.schlichtherle.util.ObfuscatedString;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.activity.PreferenceConnector;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.UserInfo;
import gov.welbelio.nls.dtb.model.UserLoginResponse;
import gov.welbelio.nls.dtb.parser.UserLoginResponseParser;
import gov.welbelio.nls.dtb.service.RESTServiceTask;
import gov.welbelio.nls.dtb.service.RESTWorker;
import gov.welbelio.nls.dtb.util.AppUtils;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every member is static, so its fields act as process-wide state shared by all callers and
 * threads.
 */
public class SecurityUtil {

    /**
     * Status values returned by both relogin overloads. getUserCredentialWithAutoLogin compares
     * them with ==, which matches only because relogin returns these same interned literals; a
     * status string built at runtime would fall through to the error branch.
     */
    public static final String LOGIN_STATUS_SUCCESS = "success";

    public static final String LOGIN_STATUS_INVALID = "invalid";

    public static final String LOGIN_STATUS_ERROR = "error";

    /**
     * Keys under which both relogin overloads put the username and password in the parameter map
     * handed to RESTServiceTask.
     */
    private static final String REQ_LOGIN_PARAM = "XXloginid";

    private static final String REQ_PASSWORD_PARAM = "XXpassword";

    /**
     * Package-private so the result receivers in this package log through the same logger.
     */
    static final Log4jHelper log = Log4jHelper.getLog4JLogger("SecurityUtil");

    /**
     * Default-preferences key of the boolean set by setAcceptedToS; an absent entry reads as
     * false.
     */
    private static String ACCEPTED_TOS = "AcceptedTermsofService";

    /**
     * Default-preferences key holding the name of the device RSA key; storeUserCredentials only
     * reads the key file back when this is set.
     */
    private static String RSA_PRIVATE_KEY_NAME = "RSAPrivateKeyName";

    /**
     * System messages from the last relogin(context), keyed by message type and then by message id
     * to text. showSystemMessages turns each entry into a dialog, and the invalid-password branch
     * clears the map so the messages are not shown again.
     */
    private static HashMap<Integer, HashMap<Integer, String>> mSysMsgs;

    /**
     * Raised by the auto-login thread before it posts UI work, and lowered by dialog callbacks on
     * the main thread or by the password-retry thread. It is volatile so the 100 ms polling loops
     * see the change.
     */
    private static volatile boolean showBusy = false;

    /**
     * Holds one of the LOGIN_STATUS_ values. It is written by relogin calls, the retry thread and
     * dialog callbacks, and the auto-login loop branches on it after each wait.
     */
    private static String loginStatus = "";

    /**
     * Number of dialogs from the current showSystemMessages call still waiting for a button; the
     * callback fires when it drops to zero.
     */
    private static int messageCount=0;

    /**
     * Starts true for each showSystemMessages call. A declined or cancelled type-3 message, or any
     * type-5 message, makes it false for the whole batch.
     */
    private static boolean messageResult=false;

    /**
     * Last response parsed by relogin(context), kept after the call so the auto-login error branch
     * can decide whether to show its message. relogin(context, password) leaves it unchanged.
     */
    protected static UserLoginResponse loginResponse = null;

    /**
     * App-private file names, opened with MODE_PRIVATE, that hold encrypt output for the current
     * username, password and RSA key; the -b names below hold the backup copies.
     */
    private static String CREDENTIAL_USERNAME_FILE = "nls-dtb-l.sec";

    private static String CREDENTIAL_PASSWORD_FILE = "nls-dtb-s.sec";

    private static String CREDENTIAL_KEY_FILE = "nls-dtb-k.sec";

    private static String CREDENTIAL_BACKUP_USERNAME_FILE = "nls-dtb-l-b.sec";

    private static String CREDENTIAL_BACKUP_PASSWORD_FILE = "nls-dtb-s-b.sec";

    private static String CREDENTIAL_BACKUP_KEY_FILE = "nls-dtb-k-b.sec";

    /**
     * Preferences key for the backup copy of the RSA key name, kept apart from
     * RSA_PRIVATE_KEY_NAME.
     */
    private static String RSA_BACKUP_PRIVATE_KEY_NAME = "RSABackupPrivateKeyName";
    /**
     * App-private file holding the encrypt output of the Base64 content AES key written by
     * createContentsSecurityKey.
     */
    private static String CONTENTS_KEY_FILE = "nls-dtb-c.sec";
    /**
     * Cache filled by getContentsSecurityKeySpec(Context); the no-argument getter returns null
     * until that has run in this process.
     */
    public static SecretKeySpec contentsSecurityKeySpec;
    /**
     * Returns the logged in user
     *
     * @param context
     * @return
     */
    public static UserInfo getLoggedInUser(Context context) {
        // A missing or unreadable file makes readFromFile throw, which turns the whole result into
        // null. A decrypt failure only leaves that field null, because decrypt returns null
        // instead of throwing, so callers can get a UserInfo whose username or password is null.
        UserInfo userInfo = null;
        try {
            userInfo = new UserInfo();
            userInfo.setUsername(decrypt(readFromFile(context, CREDENTIAL_USERNAME_FILE)));
            userInfo.setPassword(decrypt(readFromFile(context, CREDENTIAL_PASSWORD_FILE)));

            log.debug("successfully read the file. user:" + userInfo.getUsername());

        } catch (Exception e) {
            log.error("unable to read credentials file", e);
            userInfo = null;
        }
        return userInfo;
    }

    /**
     * Checks for existing user credentials and returns true if user
     * (username and password) is stored on this device previously.
     *
     * @param context
     * @return
     */
    public static boolean isUserLoggedInBefore(Context context) {
        boolean loggedInBefore = false;
        try {
            // Only checks that both files hold some text. Nothing is decrypted, so any non-empty
            // content counts. A missing file makes readFromFile throw, which leaves the result
            // false.
            String username = readFromFile(context, CREDENTIAL_USERNAME_FILE);
            String password = readFromFile(context, CREDENTIAL_PASSWORD_FILE);
            if ((username != null && username.length() > 0) && (password != null &
                    password.length() > 0)) {
                loggedInBefore = true;
            }
            log.debug("isloggedInBefore:" + loggedInBefore);
        } catch (Exception e) {
            //do nothing.
        }

        return loggedInBefore;
    }

    /**
     * Stores the username and password in encrypted format through an
     * internal storage
     *
     * @param context
     * @param username
     * @param password
     */
    public static void storeUserCredentials(Context context, String username, String password) {

        try {
            // encrypt returns an empty string on failure rather than throwing, so an empty file
            // can be written here, and isUserLoggedInBefore would then report false.
            String encryptedUsername = encrypt(username);
            String encryptedPassword = encrypt(password);
            writeToFile(encryptedUsername, context, CREDENTIAL_USERNAME_FILE);
            writeToFile(encryptedPassword, context, CREDENTIAL_PASSWORD_FILE);
            log.debug("successfully stored credentials.");
            // Runs only when a device key name is saved; retrieveRSAPrivateKey reads and parses
            // the key file and logs an error if that fails.
            if (getRSAPrivateKeyName(context) != null) {
                retrieveRSAPrivateKey(context);
            }
        } catch (Exception e) {
            log.error("unable to store user credentials.");
        }
    }

    /**
     * Stores the RSA private key in encrypted format through the internal storage.
     * @param context
     * @param key
     */
    public static void storeRSAPrivateKey(Context context, PrivateKey key) {
        try {
            // A null key throws here and is caught below, so any existing key file stays
            // untouched.
            byte[] keyBytes = key.getEncoded();

            // Flag 0 is Base64.DEFAULT. The key bytes become Base64 text before encrypt
            // Base64-encodes the ciphertext again. retrieveRSAPrivateKey undoes both layers and
            // parses the bytes as PKCS#8, so a key whose getEncoded form is not PKCS#8 will not
            // read back.
            String privateKeyStr = Base64.encodeToString(keyBytes, 0);
            privateKeyStr = encrypt(privateKeyStr);
            writeToFile(privateKeyStr, context, CREDENTIAL_KEY_FILE);
            log.debug("successfully stored key.");
        } catch (Exception e) {
            log.error("unable to store key.");
        }
    }

    /**
     * Retrieves the RSAPrivateKey
     *
     * @param context
     * @return PrivateKey
     */
    public static PrivateKey retrieveRSAPrivateKey(Context context) {
        try {
            // Reverses storeRSAPrivateKey: file text, then decrypt, then Base64, then a PKCS#8 RSA
            // key. A missing file, a failed decrypt (null handed to Base64.decode) or bad key
            // bytes all end in the catch and return null.
            String privateKeyStr = readFromFile(context, CREDENTIAL_KEY_FILE);
            privateKeyStr = decrypt(privateKeyStr);

            byte[] keyBytes = Base64.decode(privateKeyStr, 0);

            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");

            return kf.generatePrivate(spec);

        } catch (Exception e) {
            log.error("unable to retrieve key.");
        }
        return null;
    }

    /**
     * Writes the contents to a given file
     *
     * @param context
     * @param contents
     * @param file
     */
    private static void writeToFile(String contents, Context context, String file) {
        FileOutputStream fileOutputStream = null;
        try {
            // MODE_PRIVATE replaces any earlier content rather than appending, so each file holds
            // exactly one value.
            fileOutputStream = context.openFileOutput(file,
                    Context.MODE_PRIVATE);

            // getBytes uses the platform charset, which is UTF-8 on Android. The values written
            // are Base64 text, so each char is one byte.
            fileOutputStream.write(contents.getBytes());
            fileOutputStream.flush();
        } catch (Exception e) {
            // Failures are only logged; callers get no signal, so a failed write looks the same as
            // a successful one.
            log.error("unable to write it to file.", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ex) {
                    //do nothing
                }
            }
        }
    }

    /**
     * reads the contents from a given file
     *
     * @param context
     * @param file
     */
    private static String readFromFile(Context context, String file) {

        // Builds the string one byte at a time, casting each byte to a char. That is only faithful
        // for single-byte content, such as the Base64 text that writeToFile stores.
        StringBuffer fileBuffer = new StringBuffer();
        FileInputStream fileInputStream = null;
        try {
            int ch;

            fileInputStream = context.openFileInput(file);
            while ((ch = fileInputStream.read()) != -1) {
                fileBuffer.append((char) ch);
            }

        } catch (Exception e) {
            // Any failure, including a missing file, becomes an unchecked RuntimeException. The
            // result is never null, and an empty file yields an empty string.
            throw new RuntimeException("unable to read the file.");
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception e) {
                //ignore
            }
        }
        return fileBuffer.toString();
    }

    /**
     * Returns the fixed passphrase that both encrypt and decrypt feed to PBKDF2; changing it would
     * leave every existing .sec file undecryptable.
     */
    private static String getSecretCode() {
        String str = new ObfuscatedString(new long[]{
                -6213567293502991811L, 7005447871024909765L, -7983659587558299658L
        }).toString();

        return str;
    }

    /**
     * Encrypts the given string. The result is return in the
     * format of
     * Base64Encoded salt + ] + Base64Encoded iv + ] + encrypted string
     *
     * @param plainStr
     * @return
     */
    public static String encrypt(String plainStr) {
        // On any failure the buffer is still empty, so an empty string comes back instead of an
        // exception; a null input fails this way.
        StringBuffer forReturn = new StringBuffer();
        try {
            // A fresh 8-byte salt for each call means the same text encrypts differently every
            // time. The salt travels in the output so decrypt can derive the same key with
            // PBKDF2-HMAC-SHA1, 1000 iterations and a 256-bit length, giving a 32-byte AES key.
            SecureRandom r = new SecureRandom();
            byte[] salt = new byte[8];
            r.nextBytes(salt);
            PBEKeySpec keySpec = new PBEKeySpec(getSecretCode().toCharArray(), salt,
                    1000, 256);
            SecretKey secretKey = SecretKeyFactory.getInstance(
                    "PBKDF2WithHmacSHA1").generateSecret(keySpec);
            byte[] secret = secretKey.getEncoded();
            SecretKeySpec key = new SecretKeySpec(secret, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is one AES block, 16 bytes, drawn from the same SecureRandom and stored
            // alongside the ciphertext.
            byte[] iv = new byte[cipher.getBlockSize()];
            r.nextBytes(iv);
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
            byte[] enc = cipher.doFinal(plainStr.getBytes("UTF-8"));

            // Example: encrypting "abc" pads 3 bytes to one 16-byte block. The output is then 12
            // Base64 chars of salt, ']', 24 of IV, ']', and 24 of ciphertext, each part also
            // ending in the newline that flag 0 adds. ']' is not in the Base64 alphabet, which is
            // what lets decrypt split on it.
            String encodedStr = Base64.encodeToString(enc, 0);
            String encodedIV = Base64.encodeToString(iv, 0);

            forReturn.append(Base64.encodeToString(salt, 0)).append("]");
            forReturn.append(encodedIV).append("]");
            forReturn.append(encodedStr);

        } catch (Exception e) {
            log.error("unable to enrypt the string.", e);
        }
        return forReturn.toString();
    }

    /**
     * Decrypts the given string
     *
     * @param encodedStr
     * @return null if unable to decrypt the string.
     */
    public static String decrypt(String encodedStr) {
        String decryptedStr = null;
        try {

            //1. retrieve the base64 encoded salt , IV and encrypted values.
            String[] valuesArray = encodedStr.split("]");
            // split takes a regex, but a lone ']' matches itself. Input with fewer than three
            // parts throws on the missing index and ends as null; this covers the empty string a
            // failed encrypt returns, and null input ends the same way.
            byte[] salt = Base64.decode(valuesArray[0], 0);
            byte[] iv = Base64.decode(valuesArray[1], 0);
            byte[] valueStr = Base64.decode(valuesArray[2], 0);

            // Salt, passphrase, 1000 iterations and 256 bits must match encrypt exactly; otherwise
            // a different key is derived and the plaintext cannot be recovered.
            PBEKeySpec keySpec = new PBEKeySpec(getSecretCode().toCharArray(), salt,
                    1000, 256);
            SecretKey secretKey = SecretKeyFactory.getInstance(
                    "PBKDF2WithHmacSHA1").generateSecret(keySpec);
            byte[] secret = secretKey.getEncoded();
            SecretKeySpec key = new SecretKeySpec(secret, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, key, ivspec);
            byte[] results = cipher.doFinal(valueStr);
            decryptedStr = new String(results, "UTF-8");
        } catch (Exception e) {
            log.error("unable to decrypt the string.", e);
        }
        return decryptedStr;
    }

    /**
     * Returns the user credential, or null if the session has expired.
     *
     * @param context
     * @return
     */
    public static String getUserCredential(Context context) {
        String userCredential = null;
        try {
            // Answers only from UserSession. An unexpired session returns its cached credential,
            // and an expired one returns null so the caller must log in again. An exception from
            // UserSession is logged and also yields null.
            if (UserSession.isSessionExpired()) {
                log.debug("session is expired, reauthenticating..");
                return null;
            } else {
                log.debug("*** session is not expired, so proceeding without authentication..");
		        userCredential = UserSession.getCredential();
            }
        } catch (Exception e) {
            log.error("Error occurred while getting the user credential.", e);
        }
        return userCredential;
    }

    /**
     * Returns the user credential after successfully
     * logging in automatically in the background.
     *
     * @param context
     * @return
     */
    public static synchronized String getUserCredentialWithAutoLogin(Context context) {
        // Class-level lock: only one thread runs this loop at a time, and others block until it
        // returns. The loop returns a credential once one exists and AppData reports logged in, or
        // null on a login error or lost connectivity.
        String userCredential = getUserCredential(context);
        boolean reLoggedIn = false;
        while (userCredential == null || !(AppData.isUserLoggedIn())) {
            try {
                // relogin(context) already sets mSysMsgs from the response, so the
                // getSystemMessages read that follows returns that same map.
                if (!reLoggedIn) {
                    // Try for autologin only once.
                    loginStatus = relogin(context);
                    //relogin without UI
                    mSysMsgs = getSystemMessages();
                    reLoggedIn = true;
                }
                //Handling System Messages
                if (mSysMsgs != null && mSysMsgs.size() > 0) {
                    // The dialogs must be created on the main looper, so this thread posts them
                    // and waits. The callback writes loginStatus before clearing showBusy, so a
                    // decline or type-5 message is visible when the wait ends and turns a
                    // successful login into the error branch.
                    showBusy = true;
                    Handler refresh = new Handler(context.getMainLooper());
                    refresh.post(new Runnable() {
                        @Override
                        public void run() {
                            showSystemMessages(context, mSysMsgs, new systemMessageCallback() {
                                @Override
                                public void onResult(boolean accept) {
                                    if (!accept) {
                                        loginStatus = "error";
                                    }
                                    showBusy = false;
                                }
                            });
                        }
                    });

                    // Polls every 100 ms; an interrupt is swallowed and the wait continues until
                    // showBusy is false.
                    while (showBusy == true) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {

                        }
                    }
                }
                // Example: relogin returned "success" and every message was accepted. The flag is
                // set, the thread sleeps 200 ms, then it falls through to the connectivity check
                // and getUserCredential, and the loop ends only if the session now yields a
                // credential.
                if (loginStatus == LOGIN_STATUS_SUCCESS) {
                    //we have successfully logged in. So, set the flag, wait
                    // for the user session to be obtained and then get the usercredential.
                    AppData.setUserLoggedIn(true);
                    Thread.sleep(200); // wait for the user session and login result to be set.
                } else if (loginStatus == LOGIN_STATUS_INVALID) {
                    // set the showBusy  and  show the password input dialog.
                    showBusy = true;
                    // Clearing mSysMsgs keeps later passes from showing the messages again.
                    // relogin(context, password) doesn't refill it, so after a password retry
                    // getSystemMessages stays null.
                    mSysMsgs = null;
                    // The password dialog is built on the main looper. Every exit from it clears
                    // showBusy so the wait below can finish: a retry, a cancel button, a back
                    // press or a failure while building it.
                    Handler refresh = new Handler(context.getMainLooper());
                    refresh.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AlertDialog.Builder alertDialog = null;
                                // create input edit text and set the input type
                                final EditText editTextPassword = new EditText(context);
                                editTextPassword.setText("");
                                // Starts masked; the checkbox below switches both the input type
                                // and the transformation between visible and masked text.
                                editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                editTextPassword.setTransformationMethod(PasswordTransformationMethod
                                        .getInstance());
                                editTextPassword.setHint(context.getString(R.string.Input_password));
                                // The hint is transparent, so the empty field shows no placeholder
                                // text.
                                editTextPassword.setHintTextColor(Color.TRANSPARENT);
                                CheckBox cb = new CheckBox(context);
                                cb.setText(context.getString(R.string.show_password));
                                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (isChecked) {
                                            editTextPassword.setInputType(
                                                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                            editTextPassword.setTransformationMethod(SingleLineTransformationMethod
                                                    .getInstance());

                                        } else {
                                            editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                            editTextPassword.setTransformationMethod(PasswordTransformationMethod
                                                    .getInstance());
                                        }
                                    }
                                });

                                // create layout to put EditText box in AlerDialog

                                LinearLayout ll = new LinearLayout(context);
                                ll.setOrientation(LinearLayout.VERTICAL);
                                ll.addView(editTextPassword);
                                ll.addView(cb);
                                // setPadding takes raw pixels, so this is 20 px on the left and
                                // right, not dp.
                                ll.setPadding(20, 0, 20, 0);

                                alertDialog = new AlertDialog.Builder(context);
                                alertDialog.setTitle(R.string.login_failed)
                                        .setMessage(R.string.msg_reenter_password)
                                        .setView(ll)
                                        .setPositiveButton(context.getString(R.string.btn_login),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {

                                                        // Read on the main thread inside the click handler,
                                                        // before the worker thread starts, and captured as
                                                        // final for it.
                                                        final String inputPassword = String.valueOf(editTextPassword.getText());

                                                        // relogin waits for executeGet's response, so the
                                                        // retry runs on its own thread rather than inside
                                                        // the main-thread click handler.
                                                        Thread t = new Thread() {

                                                            public void run() {
                                                                try {
                                                                    loginStatus = relogin(context, inputPassword);
                                                                    mSysMsgs = getSystemMessages();

                                                                    if (loginStatus == LOGIN_STATUS_SUCCESS) {
                                                                        //store the user credentials.
                                                                        UserInfo userInfo = getLoggedInUser(context);
                                                                        // On success the new password replaces the stored
                                                                        // one, paired with the stored username, so later
                                                                        // automatic logins use it.
                                                                        storeUserCredentials(context,
                                                                                userInfo.getUsername(),
                                                                                inputPassword);
                                                                    }
                                                                } catch (InterruptedException ex) {
                                                                } catch (ExecutionException ex) {
                                                                }
                                                                // Releasing the wait lets the auto-login thread
                                                                // continue with reLoggedIn still true, so the next
                                                                // pass branches on this retry's status. Success
                                                                // lands in the success branch; another invalid
                                                                // result shows this dialog again.
                                                                showBusy = false;
                                                            }
                                                        };

                                                        t.start();
                                                    }
                                                })
                                        .setNegativeButton(context.getString(R.string.cancel),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dlg, int v) {
                                                        // Cancel sends the next pass into the error branch.
                                                        // loginResponse still holds the earlier code 4/2
                                                        // response, so no extra dialog appears and null is
                                                        // returned.
                                                        loginStatus = LOGIN_STATUS_ERROR;
                                                        showBusy = false;
                                                    }
                                                })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                // cancel has the same end result as a click.
                                                loginStatus = LOGIN_STATUS_ERROR;
                                                showBusy = false;
                                            }
                                        })
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                try {
                                                    // Dismiss also follows the button clicks, so focus
                                                    // is cleared after every close; a non-Activity
                                                    // context throws on the cast, and that is ignored.
                                                    View view = ((Activity) context).getCurrentFocus();
                                                    if (view != null) {
                                                        view.clearFocus();
                                                    }
                                                } catch (Exception e) {
                                                    //ignore..
                                                }
                                            }
                                        })
                                        .create().show();

                            } catch (Exception ex) {
                                // If the dialog cannot be built or shown, the status becomes error
                                // and the wait is released, so the polling thread can move on.
                                loginStatus = LOGIN_STATUS_ERROR;
                                showBusy = false;
                            }
                        }
                    });

                    while (showBusy == true) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {

                        }
                    }
                    // continue Login.
                    continue;
                } else {
                    // got error during login.
                    if (loginResponse != null &&
                            (loginResponse.getCode().equals("0") |
                                    (loginResponse.getCode().equals("4") &&
                                            loginResponse.getSubCode().equals("2")))) {
                    } else {
                        // Reached when loginResponse is null, or when its code is neither "0" nor
                        // 4/2. It is copied to a final local for the Runnable. A null response
                        // makes getMessage throw inside it, which is swallowed, so no dialog
                        // appears.
                        final UserLoginResponse response = loginResponse;
                        Handler refresh = new Handler(context.getMainLooper());
                        refresh.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    new AlertDialog.Builder(context)
                                            .setTitle(R.string.login_failed)
                                            .setMessage(response.getMessage())
                                            .setPositiveButton(context.getString(R.string.ok), null)
                                            .create().show();
                                } catch (Exception ex) {
                                }
                            }
                        });
                    }
                    // exit from the loop.
                    return null;
                }
            } catch (InterruptedException | ExecutionException e) {
                // autologin is not retried after a failure.
                reLoggedIn = true;
            }

            // check for device connectivity
            // if there is no device connectivity, then
            // return null to retriever that user
            // must be authenticated before proceeding further.
            // If there is device connectivity, then
            // re-attempt to login.
            if (!AppUtils.isConnected(context)) {
                return null;
            }

            // With connectivity, the credential is read again. If it is still null, the loop
            // repeats without a new relogin and branches again on the last loginStatus.
            userCredential = getUserCredential(context);
        }
        return userCredential;
    }

    /**
     * Receives true only if every dialog in the batch ended without a decline, a cancel or a
     * type-5 message.
     */
    public interface systemMessageCallback {
        public void onResult(boolean accept);
    }

    //Handling System Messages
    public static void showSystemMessages(Context context, HashMap<Integer, HashMap<Integer, String>> map,final systemMessageCallback callback) {
        // Must run on the main thread, since it creates and shows dialogs. show() returns at once
        // and clicks arrive later on this same thread, so messageCount reaches its full total
        // before any callback can decrement it. At least one message is needed, because with none
        // the callback never fires.
        messageCount=0;
        messageResult=true;
        for (Map.Entry<Integer, HashMap<Integer, String>> entry : map.entrySet()) {
            final Integer type = entry.getKey();
            HashMap<Integer, String> innerMap = entry.getValue();
            for (Map.Entry<Integer, String> innerEntry : innerMap.entrySet()) {
                final Integer messageId = innerEntry.getKey();
                final String message = innerEntry.getValue();
                messageCount++;
                // type is an Integer, but comparing it with an int literal unboxes it, so the
                // check is by value. Type 3 offers accept and decline and stays cancelable, so
                // back or an outside tap goes to onCancel.
                if (type == 3) {
                    android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);
                    alertDialog.setTitle(R.string.system_message);
                    alertDialog.setMessage(message);
                    alertDialog.setPositiveButton(context.getString(R.string.I_accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Accepting posts the pledge in the background; the batch result stays
                            // as it was.
                            sendAcceptPledge(context);
                            messageCount--;
                            if(messageCount==0) {
                                callback.onResult(messageResult);
                            }
                        }
                    });
                    alertDialog.setNegativeButton(context.getString(R.string.Don_t_accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Declining logs the user out locally and fails the whole batch, but
                            // the callback still waits for the remaining dialogs.
                            AppData.setUserLoggedIn(false);
                            messageResult=false;
                            messageCount--;
                            if(messageCount==0) {
                                callback.onResult(messageResult);
                            }
                        }
                    });
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            AppData.setUserLoggedIn(false);
                            messageResult=false;
                            messageCount--;
                            if(messageCount==0) {
                                callback.onResult(messageResult);}
                        }
                    });
                    final android.app.AlertDialog dialog = alertDialog.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            // Buttons exist only once the dialog is shown, so their layout params
                            // are set here, with the same weight of 2 for both.
                            Button neutralBtn = ((android.app.AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
                            Button okBtn = ((android.app.AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                            LinearLayout.LayoutParams positiveButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2f);
                            neutralBtn.setLayoutParams(positiveButtonLL);
                            okBtn.setLayoutParams(positiveButtonLL);
                            neutralBtn.invalidate();
                            okBtn.invalidate();
                        }
                    });

                    dialog.show();

                } else {
                    android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);
                    alertDialog.setTitle(R.string.system_message);
                    alertDialog.setMessage(message);
                    // Non-cancelable, so only the OK button can close it, and every such dialog
                    // reaches the countdown.
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Example: messages {3:{10:"a"}, 1:{11:"b"}} give a count of 2.
                            // Accepting "a" sends the pledge (1 left), OK on "b" sends the
                            // acknowledgement (0 left), and the callback gets true. Type 5 logs
                            // out and fails the batch; other types only count down.
                            if (type == 1 || type == 2) {
                                sendAckSysmessage(context);
                                messageCount--;
                                if(messageCount==0){
                                    callback.onResult(messageResult);
                                }
                            }else if(type==5){
                                AppData.setUserLoggedIn(false);
                                messageResult=false;
                                messageCount--;
                                if(messageCount==0) {
                                    callback.onResult(messageResult);
                                }
                            }else {
                                messageCount--;
                                if(messageCount==0){
                                    callback.onResult(messageResult);
                                }
                            }
                        }
                    });
                    final android.app.AlertDialog dialog = alertDialog.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            // Same post-show sizing as above, for the single button.
                            Button positiveButton = ((android.app.AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                            positiveButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
                            positiveButton.invalidate();
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    /**
     * Relogin the user with the stored username/password.
     *
     * @return one of LOGIN_STATUS_ values.
     */
    public static String relogin(Context context) throws InterruptedException, ExecutionException {
        // Logs in with the decrypted stored credentials. Anything thrown inside the try, including
        // the declared exceptions, is caught and reported as "error". Besides the status, it sets
        // loginResponse and mSysMsgs, which the auto-login loop reads afterward.
        String responseStr = null;
        String forReturn = "error";
        String loginUrl = AppUtils.getApiServerUrl(context)
                + context.getString(R.string.nls_login_rest_url);

        try {
            UserInfo userInfo = getLoggedInUser(context);
            // The username goes onto the URL as is, and also into the parameter map with the
            // password. If getLoggedInUser returned null, this throws and the result is "error".
            loginUrl += userInfo.getUsername();
            log.info("Login POST URL:" + loginUrl);

            Map<String, String> loginParams = new HashMap<String, String>();
            loginParams.put(REQ_LOGIN_PARAM, userInfo.getUsername());
            loginParams.put(REQ_PASSWORD_PARAM, userInfo.getPassword());
            RESTServiceTask restServiceTask = new RESTServiceTask(context, AppUtils.getBARDUrl(context, loginUrl),
                    2, loginParams, null);
            log.debug("calling async task:");

            responseStr = restServiceTask.executeGet();
            UserLoginResponseParser userLoginResponseParser = new UserLoginResponseParser();
            // Set before the code check, so a failed login still leaves its response and messages
            // for the caller.
            loginResponse = userLoginResponseParser.parse(responseStr);
            mSysMsgs = loginResponse.getSystemMessages();

            // Mapping: the success code gives "success", code "4" with subcode "2" gives
            // "invalid", and anything else keeps "error".
            if (loginResponse.getCode().equals(UserLoginResponse.RESULT_SUCCESS_CODE)) {
                log.debug("login is successful");
                forReturn = "success";
            } else if (loginResponse.getCode().equals("4") && loginResponse.getSubCode().equals("2")) {
                // invalid username or password
                forReturn = "invalid";
            }
            log.debug("** status:" + forReturn);
        } catch (Exception e) {
            log.error("Unable to relogin the user, error:" + e.getMessage(), e);
        }
        return forReturn;
    }

    /**
     * Relogin the stored user with the given password.
     *
     * @return one of LOGIN_STATUS_ values.
     */
    public static String relogin(Context context, String password) throws InterruptedException, ExecutionException {
        // Sends the stored username with the given password. Unlike the other overload, it leaves
        // loginResponse and mSysMsgs untouched and decides invalid from the raw response text.
        String forReturn = LOGIN_STATUS_INVALID;
        String loginUrl = AppUtils.getApiServerUrl(context)
                + context.getString(R.string.nls_login_rest_url);
        try {
            UserInfo userInfo = getLoggedInUser(context);
            loginUrl += userInfo.getUsername();
            log.info("Login POST URL:" + loginUrl);
            Map<String, String> loginParams = new HashMap<String, String>();
            loginParams.put(REQ_LOGIN_PARAM, userInfo.getUsername());
            loginParams.put(REQ_PASSWORD_PARAM, password);

            RESTServiceTask restServiceTask = new RESTServiceTask(context, AppUtils.getBARDUrl(context, loginUrl), 2, loginParams, null);
            log.debug("calling async task:");

            String responseStr = restServiceTask.executeGet();
            UserLoginResponseParser userLoginResponseParser = new UserLoginResponseParser();
            UserLoginResponse aWLResponse = userLoginResponseParser.parse(responseStr);

            if (aWLResponse.getCode().equals(UserLoginResponse.RESULT_SUCCESS_CODE)) {
                log.debug("login is successful");
                forReturn = LOGIN_STATUS_SUCCESS;
            } else if (responseStr != null && responseStr.contains("invalid")) {
                forReturn = LOGIN_STATUS_INVALID;
            } else {
                forReturn = LOGIN_STATUS_ERROR;
            }
            log.debug("** status:" + forReturn);
        } catch (Exception e) {
            log.error("Unable to relogin the user, error:" + e.getMessage(), e);
            // Exceptions give error rather than the initial invalid, so a failed request ends the
            // auto-login loop instead of reopening the password dialog.
            forReturn = LOGIN_STATUS_ERROR;
        }
        return forReturn;
    }

    /**
     * Reads the flag set by setAcceptedToS; false until it has been set.
     */
    public static boolean isUserAcceptedTos(Context context) {

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (preferences != null) {
            return preferences.getBoolean(ACCEPTED_TOS, false);
        }
        return false;
    }

    /**
     * Builds the path only; the file may not exist, and getPrivateKeyFile throws when it doesn't.
     */
    public static String getPrivateKeyFileName() {
        String path =
                AppUtils.getAppExternalStorageRoot() +
                        File.separator + "keys" + File.separator +
                        "us-nls.dev0001.private.der";
        return path;
    }

    public static InputStream getPrivateKeyFile() throws Exception {

        // Wraps the stream with Sentry's file instrumentation; the caller owns the returned stream
        // and must close it.
        File file = new File(getPrivateKeyFileName());
        return SentryFileInputStream.Factory.create(new FileInputStream(file), file);
    }

    public static void setAcceptedToS(Context context) {

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(ACCEPTED_TOS, true);
            // commit writes synchronously, so the flag is stored before this returns.
            editor.commit();
        }
    }

    /**
     * Returns null when no key name has been saved; storeUserCredentials uses this to decide
     * whether to read the key file.
     */
    public static String getRSAPrivateKeyName(Context context) {
        if (context == null) {
            log.debug("contex is null");
        }
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (preferences != null) {
            String str = preferences.getString(RSA_PRIVATE_KEY_NAME, null);
            log.debug("**** device private key name:" + str);
            return str;
        }
        return null;
    }

    /**
     * A null keyName, which restoreBardAccount passes when no backup name exists, makes
     * SharedPreferences remove the entry.
     */
    public static void setRSAPrivateKeyName(Context context, String keyName) {

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(RSA_PRIVATE_KEY_NAME, keyName);
            editor.commit();
        }
    }

    /**
     * Returns the shared static map itself, so callers see and affect the same object that relogin
     * filled.
     */
    public static HashMap<Integer, HashMap<Integer, String>> getSystemMessages() {
        return mSysMsgs;
    }

    /**
     * Posts the accept-pledge request through WorkManager and reads its result on completion. The
     * context must be a LifecycleOwner, since the observer is bound to it. The call must be on the
     * main thread, which LiveData.observe requires; showSystemMessages calls it from a dialog
     * click.
     */
    public static void sendAcceptPledge(Context context) {
        // Requires stored credentials: with none, getLoggedInUser returns null and this line
        // throws.
        String userName = SecurityUtil.getLoggedInUser(context).getUsername();
        String acceptTermsPledgeUrl = AppUtils.getApiServerUrl(context) + context.getString(R.string.nls_accept_terms_pledge_rest_url);
        // Fills the [USER_NAME] placeholder of the URL resource, then routes the URL through
        // getBARDUrl.
        acceptTermsPledgeUrl = acceptTermsPledgeUrl.replace("[USER_NAME]", userName);
        acceptTermsPledgeUrl = AppUtils.getBARDUrl(context,acceptTermsPledgeUrl).toString();
        
        
        // The body is an XML bardAPI element wrapping the current UserSession credential.
        StringBuffer postParamsSb = new StringBuffer();
        postParamsSb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        postParamsSb.append("<bardAPI>");
        postParamsSb.append("<Credential>");
        postParamsSb.append(UserSession.getCredential());
        postParamsSb.append("</Credential>");
        postParamsSb.append("</bardAPI>");
        String postParams = postParamsSb.toString();
        
        // Handed to RESTWorker as input data: the URL, verb code 2 and the XML body.
        Data workerData =  new Data.Builder()
			.putString("gov.welbelio.nls.dtb.EXTRA_URL", acceptTermsPledgeUrl)
			.putInt("gov.welbelio.nls.dtb.EXTRA_HTTP_VERB", 2)
			.putString("gov.welbelio.nls.dtb.EXTRA_PARAMS", postParams)
			.build();
        
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(RESTWorker.class)
	    .setInputData(workerData)
	    .build();

      WorkManager.getInstance(context).enqueue(workRequest);
      WorkManager.getInstance(context).getWorkInfoByIdLiveData(workRequest.getId())
      .observe((LifecycleOwner)context, new Observer<WorkInfo>() {
      @Override
            public void onChanged(WorkInfo workInfo) {
                 // The observer fires on each state change, and only a finished state (succeeded,
                 // failed or cancelled) is handled. The response text is not in the WorkInfo; the
                 // output holds a key into RESTWorker.resultHashMap, and the entry is removed once
                 // read so the map does not keep it.
                 if (workInfo != null && workInfo.getState().isFinished()) {
               	  	int status = workInfo.getOutputData().getInt("gov.welbelio.nls.dtb.REST_STATUS", 0);
               	  	String resultKey = workInfo.getOutputData().getString("gov.welbelio.nls.dtb.REST_RESULT");
               	  	String resultData = RESTWorker.resultHashMap.get(resultKey);
               	  	RESTWorker.resultHashMap.remove(resultKey);
               	  	log.debug("Received result="+status+ "from Accept Pledge");
                    log.debug("SecurityUtilAccept Pledge Result code="+ status+ ",resultData="
                    		+ resultData);
                    if(resultData != null) {
                    	UserLoginResponseParser userLoginResponseParser = new UserLoginResponseParser();
                        UserLoginResponse loginResponse = userLoginResponseParser.parse(resultData);
                        
                        loginResponse.getCode().equals(UserLoginResponse.RESULT_SUCCESS_CODE);
                    }
                }
            }
        });	
    }

    /**
     * Same flow as sendAcceptPledge, aimed at the acknowledge-system-message URL;
     * showSystemMessages uses it for type 1 and 2 messages.
     */
    public static void sendAckSysmessage(Context context) {
        String userName = SecurityUtil.getLoggedInUser(context).getUsername();
        String sysMsgUrl = AppUtils.getApiServerUrl(context) + context.getString(R.string.nls_accept_terms_acksysmessage_rest_url);
        sysMsgUrl = sysMsgUrl.replace("[USER_NAME]", userName);
        sysMsgUrl = AppUtils.getBARDUrl(context,sysMsgUrl).toString();
        
        
        StringBuffer postParamsSb = new StringBuffer();
        postParamsSb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        postParamsSb.append("<bardAPI>");
        postParamsSb.append("<Credential>");
        postParamsSb.append(UserSession.getCredential());
        postParamsSb.append("</Credential>");
        postParamsSb.append("</bardAPI>");
        String postParams = postParamsSb.toString();
        
        Data workerData =  new Data.Builder()
			.putString("gov.welbelio.nls.dtb.EXTRA_URL", sysMsgUrl)
			.putInt("gov.welbelio.nls.dtb.EXTRA_HTTP_VERB", 2)
			.putString("gov.welbelio.nls.dtb.EXTRA_PARAMS", postParams)
			.build();
        
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(RESTWorker.class)
	    .setInputData(workerData)
	    .build();

      WorkManager.getInstance(context).enqueue(workRequest);
      WorkManager.getInstance(context).getWorkInfoByIdLiveData(workRequest.getId())
      .observe((LifecycleOwner)context, new Observer<WorkInfo>() {
      @Override
            public void onChanged(WorkInfo workInfo) {
                 // As in sendAcceptPledge, the response text is fetched from
                 // RESTWorker.resultHashMap by key and removed there.
                 if (workInfo != null && workInfo.getState().isFinished()) {
               	  	int status = workInfo.getOutputData().getInt("gov.welbelio.nls.dtb.REST_STATUS", 0);
               	  	String resultKey = workInfo.getOutputData().getString("gov.welbelio.nls.dtb.REST_RESULT");
               	  	String resultData = RESTWorker.resultHashMap.get(resultKey);
               	  	RESTWorker.resultHashMap.remove(resultKey);
               	  	log.debug("Received result="+status+ "from Acknowledge");
                    log.debug("SecurityUtilAcknowledge Result code="+ status+ ",resultData="
                    		+ resultData);
                    if(resultData != null) {
                    	UserLoginResponseParser userLoginResponseParser = new UserLoginResponseParser();
                        UserLoginResponse loginResponse = userLoginResponseParser.parse(resultData);
                        
                        loginResponse.getCode().equals(UserLoginResponse.RESULT_SUCCESS_CODE);
                    }
                }
            }
        });
    }

    /**
     * Failures are swallowed. A null userName makes encrypt return an empty string, which is
     * written and later decrypts to null.
     */
    public static void putBackupUsername(Context context, String userName) {
        try {
            writeToFile(encrypt(userName), context, CREDENTIAL_BACKUP_USERNAME_FILE);
        } catch (Exception e) {
        }
    }

    /**
     * Null when the file is missing (readFromFile throws) or cannot be decrypted.
     */
    public static String getBackupUsername(Context context) {
        String username = null;
        try {
            username = decrypt(readFromFile(context, CREDENTIAL_BACKUP_USERNAME_FILE));
        } catch (Exception e) {
        }
        return username;
    }

    /**
     * Same handling as putBackupUsername, for the backup password file.
     */
    public static void putBackupPassword(Context context, String password) {
        try {
            writeToFile(encrypt(password), context, CREDENTIAL_BACKUP_PASSWORD_FILE);
        } catch (Exception e) {
        }
    }

    public static String getBackupPassword(Context context) {
        String password = null;
        try {
            password = decrypt(readFromFile(context, CREDENTIAL_BACKUP_PASSWORD_FILE));
        } catch (Exception e) {
        }
        return password;
    }

    /**
     * A null key throws on getEncoded before anything is written, so an earlier backup key file
     * stays in place.
     */
    public static void putBackupPrivateKey(Context context, PrivateKey privateKey) {
        try {
            writeToFile(encrypt(Base64.encodeToString(privateKey.getEncoded(), 0)),
                    context, CREDENTIAL_BACKUP_KEY_FILE);
        } catch (Exception e) {
        }
    }

    /**
     * Same decoding as retrieveRSAPrivateKey but silent: any failure returns null.
     */
    public static PrivateKey getBackupPrivateKey(Context context) {
        try {
            String privateKeyStr = readFromFile(context, CREDENTIAL_BACKUP_KEY_FILE);
            privateKeyStr = decrypt(privateKeyStr);

            byte[] keyBytes = Base64.decode(privateKeyStr, 0);

            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");

            return kf.generatePrivate(spec);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null keyName removes the stored backup name rather than storing a value.
     */
    public static void putBackupPrivateKeyName(Context context, String keyName) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(RSA_BACKUP_PRIVATE_KEY_NAME, keyName);
            editor.commit();
        }
    }

    /**
     * Null when no backup name has been saved.
     */
    public static String getBackupPrivateKeyName(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (preferences != null) {
            return preferences.getString(RSA_BACKUP_PRIVATE_KEY_NAME, null);
        }
        return null;
    }

    public static void backupBardAccount(Context context) {
        // Requires stored credentials: without them getLoggedInUser returns null and the next line
        // throws before anything is backed up.
        UserInfo userInfo = getLoggedInUser(context);
        String userName = userInfo.getUsername();
        String password = userInfo.getPassword();
        putBackupUsername(context, userName);
        putBackupPassword(context, password);

        // A missing key name or key is backed up as null: the name entry is removed and the key
        // write is skipped.
        String privateKeyName = SecurityUtil.getRSAPrivateKeyName(context);
        PrivateKey privateKey = SecurityUtil.retrieveRSAPrivateKey(context);
        putBackupPrivateKeyName(context, privateKeyName);
        putBackupPrivateKey(context, privateKey);

        // Saves the selected API server, or "Production" if none is set, so restore can return to
        // it.
        String apiServer = PreferenceConnector.
                readString(context, "apiServer_value", "Production");

        PreferenceConnector.writeString(context, "backup_apiServer_value", apiServer);
        // Backup time in milliseconds, read by the one-day rule in checkRestoreBardAccount.
        long time = System.currentTimeMillis();
        PreferenceConnector.writeLong(context, "backup_time_value", time);
    }

    public static void restoreBardAccount(Context context) {
        // Missing backups come back as null. storeUserCredentials then writes empty strings, and
        // storeRSAPrivateKey fails on a null key and leaves the current key file.
        String username = getBackupUsername(context);
        String password = getBackupPassword(context);
        String privateKeyName = getBackupPrivateKeyName(context);
        PrivateKey privateKey = getBackupPrivateKey(context);

        storeUserCredentials(context, username, password);
        setRSAPrivateKeyName(context, privateKeyName);
        storeRSAPrivateKey(context, privateKey);

        String apiServer = PreferenceConnector.
                readString(context, "backup_apiServer_value", "Production");

        PreferenceConnector.writeString(context, "apiServer_value", apiServer);
        // Writes the restored server to preferences and also hands it to AppUtils.setApiServer.
        AppUtils.setApiServer(apiServer);
    }

    public static long getBackupBardAccountTime(Context context) {
        // With no saved backup time the default is now, so elapsed time is about zero and the
        // one-day rule does not trigger on its own.
        long time = PreferenceConnector.readLong(context, "backup_time_value", System.currentTimeMillis());
        return time;
    }

    public static void checkRestoreBardAccount(Context context, boolean force) {
        // Does nothing unless the server-selection preference is "On" in any case; the default is
        // "Off".
        String onOff = PreferenceConnector.readString(context, "api_server_selection_value",
                "Off");
        if (onOff.equalsIgnoreCase("On")) {

            if (!force) {
                long time = getBackupBardAccountTime(context);
                // One day is 86,400,000 ms, well within int range. Example: a backup taken 25
                // hours ago gives 90,000,000 ms elapsed, which is more than a day, so the restore
                // runs even without force.
                int day = 24 * 60 * 60 * 1000;
                long currentDayTime = System.currentTimeMillis() - time;
                if (currentDayTime > day) {
                    force = true;
                }
            }
            if (force) {
                SecurityUtil.restoreBardAccount(context);
                // Switching selection Off after restoring makes later calls stop at the first
                // check, so the restore happens once.
                PreferenceConnector.writeString(context, "api_server_selection_value",
                        "Off");
            }
        }
    }

    /**
     * Generates a new 128-bit AES key and stores it as encrypt(Base64(key)) in CONTENTS_KEY_FILE,
     * replacing any earlier key. Anything sealed with the old key can no longer be opened with the
     * new one.
     */
    private static SecretKey createContentsSecurityKey(Context context) {
        KeyGenerator keyGen = null;
        try {
            keyGen = KeyGenerator.getInstance("AES");
        }
        catch(NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        keyGen.init(128);
        SecretKey key = keyGen.generateKey();
        String keyStr = Base64.encodeToString(key.getEncoded(), 0);
        keyStr = encrypt(keyStr);
        writeToFile(keyStr, context, CONTENTS_KEY_FILE);
        return key;
    }

    /**
     * Reads and caches the content key. Any failure falls to key creation and a second read: a
     * missing file, decrypt returning null, or bad Base64. So an unreadable key file is replaced
     * with a new key.
     */
    public static SecretKeySpec getContentsSecurityKeySpec(Context context) {
        try {
            String str = readFromFile(context, CONTENTS_KEY_FILE);
            if(str != null) {
                str = decrypt(str);
                byte[] keyBytes = Base64.decode(str, 0);
                contentsSecurityKeySpec = new SecretKeySpec(keyBytes, "AES");
                return contentsSecurityKeySpec;
            }
        } catch(Exception e) {
            //ignore.. if key doesn't exist, then we need to create it.
        }
        createContentsSecurityKey(context);
        return getContentsSecurityKeySpec(context);
    }

    /**
     * Returns the cache only; null until the Context overload has succeeded in this process.
     */
    public static SecretKeySpec getContentsSecurityKeySpec() {
        return contentsSecurityKeySpec;
    }
}
