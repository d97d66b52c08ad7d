/*
 * Registers this device with the BARD server by sending a key-exchange request and storing the RSA
 * private key the server returns. The constructor picks the server key name, generates a fresh RSA
 * pair and AES key, and loads the server's RSA public key from a DER asset. authorizeDevice then
 * builds the request, sends it and hands the reply to processResponse. The request carries the AES
 * key wrapped with the server's RSA key, plus user data XML encrypted with that AES key: our RSA
 * public key, device details and the session credential. The reply is parsed with the private half
 * of the same RSA pair, so one instance must serve both steps.
 */
package gov.welbelio.nls.dtb.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Base64;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AuthorizeDeviceResponse;
import gov.welbelio.nls.dtb.parser.AuthorizeDeviceResponseParser;
import gov.welbelio.nls.dtb.service.RESTServiceTask;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class AuthorizeDeviceUtil 
{
    // The placeholder device id "1234567890" in the key names below is replaced with the real device id at runtime
    private static final String OUR_PUB_KEY_NAME    = "DAISY.us-nls.android.1234567890";
    /**
     * Derived from the public key name by adding a suffix; the device id is put in place of the
     * placeholder in buildRequestXML.
     */
    private static final String OUR_AES_KEY_NAME    = OUR_PUB_KEY_NAME + ".bootstrap";
    /**
     * Token in the URL template from the string resource; getAuthorizeDeviceURL replaces it with
     * the encoded user name.
     */
    private static final String TOKEN_USER_NAME     = "[USER_NAME]";
    /**
     * Static and overwritten by setNlsPubKeyName in every constructor, so all instances share the
     * last value chosen; it names both the asset file holding the server key and the KeyName sent
     * in the request.
     */
    private static String NLS_PUB_KEY_NAME;
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());

    private Context context;
    /**
     * Fresh per instance; its public half goes out in the user data and its private half is handed
     * to the response parser.
     */
    private KeyPair rsaKeyPair;
    /**
     * 128-bit key that encrypts the user data; the server receives it wrapped under
     * nlsRSAPublicKey.
     */
    private SecretKey aesKey;
    /**
     * Null when the asset is missing or cannot be parsed.
     */
    private PublicKey nlsRSAPublicKey;
    
    public AuthorizeDeviceUtil(Context context)
    {
        // context must be set first, since setNlsPubKeyName, getManufacturerPublicKey and the
        // version and URL helpers all read it.
        this.context = context;
        // Must come before getManufacturerPublicKey, which builds the asset file name from
        // NLS_PUB_KEY_NAME.
        setNlsPubKeyName();
        // Generation failures leave these fields null rather than throwing; authorizeDevice checks
        // for that before doing any work.
        this.rsaKeyPair = generateRSAKeyPair();
        this.aesKey = generateAESKey();
        this.nlsRSAPublicKey = getManufacturerPublicKey();
    }
    
    /**
     * Returns true only when the server replies with a success code plus a private key and its
     * name, which are then stored through SecurityUtil. Missing keys, a failed request build, a
     * network exception or a parse error all give false.
     */
    public boolean authorizeDevice(String aUserName) {
        boolean authorized = false;
        // Any of these is null when generation or asset loading failed in the constructor, and
        // nothing can be encrypted without them.
        if(rsaKeyPair == null || aesKey == null || nlsRSAPublicKey == null) {
            return authorized;
        }
        // Null means key wrapping, user data building or encryption failed, so no network call is
        // made.
        String requestXml = buildRequestXML();
        if(requestXml == null) {
            return authorized;
        }
        log.debug("get authorize device xml-response: " + requestXml);
        // The URL is the authorize-device path with the user name filled in, passed through
        // AppUtils.getBARDUrl; the request XML is the last constructor argument.
        RESTServiceTask task = new RESTServiceTask(this.context, AppUtils.getBARDUrl(context, getAuthorizeDeviceURL(aUserName)), 2, null, requestXml);
        try {
            // The reply comes back as the return value, so this call waits for the server before
            // parsing.
            String responseXml = task.executeGet();
            log.debug("get authorize device xml-response: " + responseXml);
            // Exceptions thrown inside processResponse, such as one from a null response code,
            // also land in the catch below and give false.
            authorized = processResponse(responseXml);
        } catch (Exception e) {
            log.error("Error occurred processing authorize device: " + e.getMessage(), e);
            return false;
        }
        return authorized;
    }
    
    /**
     * Assembles the outer envelope: a KeyInfo naming the server key, the AES key wrapped with RSA
     * PKCS#1 v1.5, and the AES-CBC encrypted user data. Returns null if any of the three parts
     * could not be produced.
     */
    private String buildRequestXML() {
        String encryptedAesKey = encryptAESKey();
        if(encryptedAesKey == null) {
            return null;
        }
        String userDataXML = buildUserDataXML();
        if(userDataXML == null) {
            return null;
        }
        String encryptedUserDataXML = encryptUserDataXML(userDataXML);
        if(encryptedUserDataXML == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        sb.append("<bardAPI xmlns=\"http://www.welbelio.gov/nls/BARD/2012/mobile\">\n");
        sb.append("<BARDauthentication xmlns=\"http://www.welbelio.gov/nls/BARD/2012/mobile\"\n");
        sb.append("    xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"\n");
        sb.append("    xmlns:xe=\"http://www.w3.org/2001/04/xmlenc#\">\n");
        sb.append("    <Keys>\n");
        sb.append("        <ds:KeyInfo>\n");
        sb.append("            <ds:KeyName>");
        sb.append(NLS_PUB_KEY_NAME);
        sb.append("</ds:KeyName>\n");
        sb.append("        </ds:KeyInfo>\n");
        sb.append("        <ContentKey media=\"text\">\n");
        sb.append("            <xe:EncryptedKey>\n");
        sb.append("                <xe:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#rsa-1_5\"/>\n");
        sb.append("                <xe:CipherData>\n");
        sb.append("                    <xe:CipherValue>");
        sb.append(encryptedAesKey);
        sb.append("</xe:CipherValue>\n");
        sb.append("                </xe:CipherData>\n");
        sb.append("                <xe:CarriedKeyName>");
        // The carried key name has the device id in place of the placeholder, so it matches the
        // KeyName inside the encrypted user data except for its suffix.
        sb.append(OUR_AES_KEY_NAME.replace("1234567890", AppUtils.getDeviceIDForLogging(context)));
        sb.append("</xe:CarriedKeyName>\n");
        sb.append("            </xe:EncryptedKey>\n");
        sb.append("        </ContentKey>\n");
        sb.append("    </Keys>\n");
        sb.append("    <EncryptedData Type=\"http://www.w3.org/2001/04/xmlenc#Element\" xmlns=\"http://www.w3.org/2001/04/xmlenc#\">\n");
        sb.append("        <EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes128-cbc\"/>\n");
        sb.append("        <CipherData>\n");
        sb.append("            <CipherValue>");
        sb.append(encryptedUserDataXML);
        sb.append("</CipherValue>\n");
        sb.append("        </CipherData>\n");
        sb.append("    </EncryptedData>\n");
        sb.append("</BARDauthentication>\n");
        sb.append("</bardAPI>\n");
        return sb.toString();
    }
    
    /**
     * Builds the plaintext that encryptUserDataXML encrypts: our RSA public key as Base64 modulus
     * and exponent, then the device id, model, app version, local time, UTC offset and session
     * credential. Returns null only when the key spec cannot be read.
     */
    private String buildUserDataXML() {
        String modulusStr = null;
        String exponentStr = null;
        RSAPublicKeySpec keySpec;
        try {
            keySpec = KeyFactory.getInstance("RSA").getKeySpec(rsaKeyPair.getPublic(), RSAPublicKeySpec.class);
        } catch (NoSuchAlgorithmException e) {
            log.error("RSA alg not available", e);
            return null;
        } catch (InvalidKeySpecException e) {
            log.error("invalid key spec", e);
            return null;
        }
        BigInteger modulus = keySpec.getModulus();
        // The modulus is written as exactly 128 bytes, the size of the 1024-bit key from
        // generateRSAKeyPair, with no sign byte even when its top bit is set.
        byte[] modulusBytes = integerToOctetString(modulus, 128);
        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline; the replace below
        // removes all of them so the element text is one line.
        modulusStr = Base64.encodeToString(modulusBytes, Base64.DEFAULT);        
        // we don't do readability
        modulusStr = modulusStr.replace("\n", "");

        // let the big endian byte by byte encoding of exponent take
        // the place of the exponent's sign parameter in our Base 64 encoding
        byte[] exponentBytes = keySpec.getPublicExponent().toByteArray();
        // Unlike the modulus, the exponent keeps BigInteger's minimal signed form; for example
        // 65537 becomes the three bytes 01 00 01 and the text AQAB.
        exponentStr = Base64.encodeToString(exponentBytes, Base64.DEFAULT);
        // we don't do readability
        exponentStr = exponentStr.replace("\n", "");
        
        StringBuffer sb = new StringBuffer();
        
        sb.append("<MobileInitiation xmlns=\"http://www.welbelio.gov/nls/BARD/2012/mobile\">\n");
        sb.append("    <KeyExchange xmlns=\"http://www.daisy.org/DRM/2005/KeyExchange\"\n");
        sb.append("        xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"\n");
        sb.append("        xmlns:xe=\"http://www.w3.org/2001/04/xmldenc#\">\n");
        sb.append("        <Issuer uid=\"DAISY.us-nls\">National Library Service for the Blind and Physically Handicapped</Issuer>\n");
        sb.append("        <ds:KeyInfo>\n");
        sb.append("            <ds:KeyValue>\n");
        sb.append("                <ds:RSAKeyValue>\n");
        sb.append("                    <ds:Modulus>");
        sb.append(modulusStr);
        sb.append("</ds:Modulus>\n");
        sb.append("                    <ds:Exponent>");
        sb.append(exponentStr);
        sb.append("</ds:Exponent>\n");
        sb.append("                </ds:RSAKeyValue>\n");
        sb.append("            </ds:KeyValue>\n");
        sb.append("            <ds:KeyName>");
        // Same device id substitution as the carried key name in buildRequestXML, so both names
        // refer to this device.
        sb.append(OUR_PUB_KEY_NAME.replace("1234567890", AppUtils.getDeviceIDForLogging(context)));
        sb.append("</ds:KeyName>\n");
        sb.append("        </ds:KeyInfo>\n");
        sb.append("    </KeyExchange>\n");
        sb.append("    <DeviceUID>");
        sb.append(AppUtils.getDeviceIDForLogging(context));
        sb.append("</DeviceUID>\n");
        sb.append("    <DeviceModel>Android</DeviceModel>\n");
        sb.append("    <DeviceVariant>");
        sb.append(Build.MODEL);
        sb.append("</DeviceVariant>\n");
        sb.append("    <AppVersion>");
        sb.append(getAppVersion());
        sb.append("</AppVersion>\n");
        sb.append("    <ISOdateTime>");
        sb.append(getCurrentISODateTime());
        sb.append("</ISOdateTime>\n");
        sb.append("    <Timezone>");
        sb.append(getTimezone());
        sb.append("</Timezone>\n");
        sb.append("    <Credential>");
        // Reads the static credential from UserSession, so the value is whatever was set before
        // authorizeDevice ran; a null credential is appended as the text null.
        sb.append(UserSession.getCredential());
        sb.append("</Credential>\n");
        sb.append("</MobileInitiation>\n");
        
        return sb.toString();
    }
    
    /**
     * Returns a SHA1PRNG generator seeded with 5 bytes from generateSeed, or null when the
     * provider is unavailable or seeding fails.
     */
    private SecureRandom getSecureRandom() {
        SecureRandom secureRandom = null;
        try {
            secureRandom = SecureRandom.getInstance("SHA1PRNG");
            byte[] seed = secureRandom.generateSeed(5);
            secureRandom.setSeed(seed);
        } catch(Exception e) {
            log.error("unknown error occurred while generating random iv", e);
            return null;
        }
        return secureRandom;
    }

    /**
     * Encrypts the UTF-8 user data with AES/CBC/PKCS5Padding under aesKey. Returns single-line
     * Base64 of the IV followed by the ciphertext, or null on any failure.
     */
    private String encryptUserDataXML(String userDataXML) {
        byte[] iv = null;
        Cipher aesEncrypter;
        try {
            aesEncrypter = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            log.error("AES alg not available", e);
            return null;
        } catch (NoSuchPaddingException e) {
            log.error("PKCS5Padding not available", e);
            return null;
        }
        try {
            aesEncrypter.init(Cipher.ENCRYPT_MODE, aesKey);
        } catch (InvalidKeyException e) {
            log.error("AES key invalid", e);
            return null;
        }
        // Initialising for encryption without parameters normally lets the provider choose a
        // random IV and report it here; the IV must be captured because it is prepended to the
        // output.
        AlgorithmParameters freshPopAttr = aesEncrypter.getParameters();
        if(freshPopAttr == null) {
            // no IV was generated by the provider, so create one ourselves
            try {
                // If getSecureRandom returns null, nextBytes throws and the catch below returns
                // null.
                SecureRandom random = getSecureRandom();
                byte[] ivBytes = new byte[16];
                random.nextBytes(ivBytes);
                IvParameterSpec param = new IvParameterSpec(ivBytes);

                // This second init replaces the first, so doFinal uses exactly the IV that is
                // prepended.
                aesEncrypter.init(Cipher.ENCRYPT_MODE, aesKey, param, random);

                iv = param.getIV();
            } catch (Exception e) {
                log.error("AES key invalid", e);
                return null;
            }
        }
        else {
            try {
                iv = freshPopAttr.getParameterSpec(IvParameterSpec.class).getIV();
            } catch (InvalidParameterSpecException e) {
                log.error("invalid parameter spec", e);
                return null;
            }
        }
        byte[] given = null;
        byte[] cipherText = null;
        try {
            // PKCS5 padding always adds 1 to 16 bytes, up to the next multiple of 16: 1000 bytes
            // become 1008, and 1008 become 1024.
            given = userDataXML.getBytes("UTF-8");
            cipherText = aesEncrypter.doFinal(given);
        } catch (IllegalBlockSizeException e) {
            log.error("illegal block size", e);
            return null;
        } catch (BadPaddingException e) {
            log.error("bad padding", e);
            return null;
        } catch (UnsupportedEncodingException e) {
            log.error("unsupported encoding", e);
            return null;
        }
        // IV first, then ciphertext: a 16-byte IV and 1008 ciphertext bytes give a 1024-byte
        // array.
        byte[] ivAndCipherText = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, ivAndCipherText, 0, iv.length);
        System.arraycopy(cipherText, 0, ivAndCipherText, iv.length, cipherText.length);
        String encryptedUserDataXML = Base64.encodeToString(ivAndCipherText, Base64.DEFAULT);
        // we don't do readability
        encryptedUserDataXML = encryptedUserDataXML.replace("\n", "");
        
        return encryptedUserDataXML;
    }
    
    /**
     * Wraps aesKey with the server public key using RSA PKCS#1 v1.5 and returns it as single-line
     * Base64, or null on any failure. The wrapped length equals the byte length of the server
     * key's modulus.
     */
    private String encryptAESKey() {
        Cipher rsaEncrypter;
        try {
            rsaEncrypter = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (NoSuchAlgorithmException e) {
            log.error("RSA alg not available", e);
            return null;
        } catch (NoSuchPaddingException e) {
            log.error("PKCS1Padding not available", e);
            return null;
        }
        try {
            rsaEncrypter.init(Cipher.WRAP_MODE, nlsRSAPublicKey);
        } catch (InvalidKeyException e) {
            log.error("NLS RSA public key invalid", e);
            return null;
        }
        byte[] encryptedAESKey = null;
        try {
            encryptedAESKey = rsaEncrypter.wrap(aesKey);
        } catch (InvalidKeyException e) {
            log.error("AES key invalid", e);
            return null;
        } catch (IllegalBlockSizeException e) {
            log.error("illegal block size", e);
            return null;
        }
        String b64AESKey = Base64.encodeToString(encryptedAESKey, Base64.DEFAULT);
        // we don't do readability
        b64AESKey = b64AESKey.replace("\n", "");
        
        return b64AESKey;
    }
    
    /**
     * Local time followed by a numeric offset; a zone five and a half hours ahead gives a time
     * part such as 14:05:09+0530. Locale.US keeps the digits ASCII.
     */
    private String getCurrentISODateTime() {
        Date today = new Date();
        SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        return isoDate.format(today);
    }

    /**
     * Returns the standard-time offset from UTC in whole hours with a sign, because getRawOffset
     * excludes daylight saving. The division truncates toward zero: +5:30 is 19800000 ms and gives
     * "+5", -3:30 gives "-3", and UTC gives "+0".
     */
    private String getTimezone()
    {
        int deviceOffsetMilliSeconds = TimeZone.getDefault().getRawOffset();
        int deviceOffsetHours = deviceOffsetMilliSeconds/(1000*60*60);
        // Negative values already carry a minus sign from %d, so only zero and positive offsets
        // get a prefix.
        String result = String.format(Locale.US, "%s%d", deviceOffsetMilliSeconds >= 0 ? "+" : "", deviceOffsetHours);
        return result;
    }

    /**
     * Returns "Android-" plus versionName, or just "Android" when the package cannot be found. API
     * 33 and later use the PackageInfoFlags overload; older releases use the int flags overload.
     */
    private String getAppVersion() {
        String appVersion;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PackageManager.PackageInfoFlags packageInfoFlags = PackageManager.PackageInfoFlags.of(0);
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), packageInfoFlags).versionName;
            } else {
                appVersion = getVersionNameBeforeS(context);
            }
            appVersion = "Android-" + appVersion;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "Android"; // If we cannot get the app version, send generic value to server
            log.error("getAppVersion: can't get app version");
        }
        return appVersion;
    }

    private String getVersionNameBeforeS(Context context) throws PackageManager.NameNotFoundException{
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

	/**
	 * Joins the API server base URL with the authorize-device path resource. It then replaces
	 * every [USER_NAME] with the user name as encoded by AppUtils.getEncodedUrlParameter.
	 */
	private String getAuthorizeDeviceURL(String aUserName) {
		String url = AppUtils.getApiServerUrl(context);
		String urlPart = context.getString(R.string.nls_authorizedevice_rest_url);
		url += urlPart;
		
		String encodedUserName = AppUtils.getEncodedUrlParameter(aUserName);
		url = url.replace(TOKEN_USER_NAME, encodedUserName);
		return url;
	}
    
    // Here is the process for key generation
    private KeyPair generateRSAKeyPair() {
        // Produces a new 1024-bit RSA pair on each call, or null if RSA is unavailable;
        // buildUserDataXML's fixed 128-byte modulus relies on this size.
        KeyPair rsaKey = null;
        try {
            KeyPairGenerator rsaGenerator = KeyPairGenerator.getInstance("RSA");    // NoSuchAlgoException
            rsaGenerator.initialize(1024);
            rsaKey = rsaGenerator.genKeyPair();
        }
        catch (NoSuchAlgorithmException e) {
            log.error("RSA alg not available", e);
        }
        return rsaKey;
    }
    
    /**
     * Builds a 128-bit AES key from a SHA1PRNG source and returns null if either algorithm is
     * missing; the size matches the aes128-cbc method named in the request.
     */
    private SecretKey generateAESKey() {
        
        KeyGenerator keyGen;
        try {
            keyGen = KeyGenerator.getInstance("AES"); // NoSuchAlgoException
        } 
        catch (NoSuchAlgorithmException e) {
            log.error("AES alg not available", e);
            return null;
        }
        SecureRandom rand;
        try {
            rand = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            log.error("SHA1PRNG alg not available", e);            
            return null;
        }
        keyGen.init(128, rand);
        return keyGen.generateKey();
    }

    /**
     * Loads the server RSA public key from the asset named NLS_PUB_KEY_NAME plus ".public.der",
     * read as a DER X.509 public key encoding. Any open, read or parse failure is logged and gives
     * null.
     */
    private PublicKey getManufacturerPublicKey() {
        PublicKey manufacturerPublicKey = null;
        AssetManager am = context.getResources().getAssets(); 
        try {
            // Depends on setNlsPubKeyName having run, because the file name comes from the static
            // key name.
            InputStream keyStream = am.open(NLS_PUB_KEY_NAME + ".public.der");
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // read a byte
                int data = keyStream.read();
                // until end of file
                while( 0 <= data )
                {
                    // output it
                    baos.write( data );
                    // read another byte
                    data = keyStream.read();
                }
                // flush out
                baos.flush();

                // The whole asset is buffered first because X509EncodedKeySpec takes the complete
                // encoding as one array.
                byte[] manufacturerPublicKeyBytes = baos.toByteArray();  
                X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(manufacturerPublicKeyBytes); 
                KeyFactory keyFactory;
                try {
                    keyFactory = KeyFactory.getInstance("RSA");
                    manufacturerPublicKey = keyFactory.generatePublic(publicKeySpec);   
                }
                catch (Exception e) {  
                    log.error("error reading NLS RSA public key resource: " + e.getMessage(), e);
                } 
            } catch (Exception e) {
                log.error("error reading NLS RSA public key resource: " + e.getMessage(), e);
            } finally {
                // An IOException from close goes to the outer handler, which only logs it, so a
                // key parsed before the close is still returned.
                keyStream.close();
            }
        } catch (IOException e) {
            log.error("error opening NLS RSA public key resource: " + e.getMessage(), e);
        }
        return manufacturerPublicKey;
    }

    /**
     * Parses the reply with our RSA private key. It stores the returned key name and private key
     * through SecurityUtil only when the code equals the success code and both values are present;
     * otherwise it returns false.
     */
    private boolean processResponse(String responseXml) {
        boolean result = false;

        AuthorizeDeviceResponse authorizeDeviceResponse = new AuthorizeDeviceResponseParser(rsaKeyPair.getPrivate()).parse(responseXml);
        // A null code makes equals throw; the exception propagates to authorizeDevice, which
        // returns false.
        if(authorizeDeviceResponse.getCode().equals(AuthorizeDeviceResponse.RESULT_SUCCESS_CODE)) {
            // authorize device was successful so the response should have private key included
            if(authorizeDeviceResponse.getRsaPrivateKey() != null && authorizeDeviceResponse.getRsaPrivateKeyName() != null) {
                // Name and key are stored together, and only inside this check, so a success reply
                // lacking either one stores nothing.
                SecurityUtil.setRSAPrivateKeyName(context, authorizeDeviceResponse.getRsaPrivateKeyName());
                SecurityUtil.storeRSAPrivateKey(context, authorizeDeviceResponse.getRsaPrivateKey());
                result = true;
            } 
            else {
                log.error("no key or key name");
            }
        } else {
            log.error("got failure code");
        }
        
        return result;
    }

    /**
     * Converts a BigInteger to an octet-string with a specified size in bytes. 
     * The integer is converted as unsigned.
     * 
     * @param i The BigInteger to convert
     * @param octetStringSize The exact size of the returned array; shall be > 0
     * @return The octetString of exactly octetStringSize bytes.
     * @throws IllegalArgumentException If the BigInteger i is negative
     * @throws IllegalArgumentException If the octetSTringSize is less than 1
     * @throws IllegalArgumentException If the size of the octetString is too small to store the integer
     * @see octetStringToInteger
     */
    private byte[] integerToOctetString (BigInteger i, int octetStringSize)
    {
        if (i.signum() < 0) {
            throw new IllegalArgumentException("argument i should not be negative");
        }
        if (octetStringSize <= 0) {
            throw new IllegalArgumentException("octetStringSize argument (" + octetStringSize + ") should be higher than 0 to store any integer");
        }
        // bitLength ignores the sign bit, so a value using all 1024 bits still fits 128 octets.
        if (i.bitLength() > octetStringSize * 8) {
            throw new IllegalArgumentException("argument i (" + i + ") does not fit into " + octetStringSize + " octets");
        }
        byte[] iBytes = i.toByteArray();
        byte[] octetString = iBytes;

        int iContentLength = iBytes.length;
        // A value whose signed form already has exactly octetStringSize bytes is returned
        // unchanged, even if that form starts with a zero sign byte.
        if (iContentLength != octetStringSize) {
            octetString = new byte[octetStringSize];
            final int MSBIndex = 0;
            // Example: a 1024-bit modulus with its top bit set gives 129 bytes from toByteArray
            // with a leading zero, so gain is 128 - 129 + 1 = 0 and bytes 1 to 128 fill the
            // output. Zero gives the single byte 0, so gain equals octetStringSize and nothing is
            // copied.
            if (iBytes[MSBIndex]==0)
            {
                // If all of the following true:
                // - there is a byte of content
                // - it is the leading byte
                // - the high order bit of the byte is 0, i.e. it's unsigned
                // then the leading byte was used to let a signed integer be encoded
                //   as unsigned, and is encoded in the most significant byte of content.

                int gain = octetStringSize-iContentLength + 1;  //we gain a byte of space because we know highestBitIsZero, but we are not interested in this byte

                System.arraycopy(iBytes, MSBIndex+1, octetString, gain, iContentLength-1);
            }
            else
            {
                // try left aligned. This lets BigInteger 0 and 1 as integer fit in 1 octetstring of size 1
                int gain = octetStringSize-iContentLength;
                // Example: a 1010-bit value gives 127 bytes with a non-zero first byte, so gain is
                // 1 and one zero byte pads the left.
                System.arraycopy(iBytes, MSBIndex, octetString, gain, iContentLength);
            }

            // the unused bytes at the left are already initialized to 0 by the VM
        }
        return octetString;
    }
    /**
     * Converts an octetString to a BigInteger. The bigInteger is understood
     * to be unsigned.
     * 
     * @param octetString The string to convert byte[]
     * @return The BigINteger i = OS2IP(octetString) as by the RFC way.
     * @see integerToOctetString
     */
    private BigInteger octetStringToInteger (byte[] octetString)
    {
        // The signum argument 1 makes the BigInteger c'tor interpret the big endian byte[] as unsigned
        return new BigInteger(1, octetString);
    }
    
    /**
     * Rounds up to whole bytes: 1024 gives 128, 1025 gives 129 and 0 gives 0; negative sizes
     * throw.
     */
    private int bitSizeToByteSize(int bitSize) {
        if(bitSize < 0) {
            throw new IllegalArgumentException("bitSize (" + bitSize + " should not be negative");
        }
        return (bitSize + 8 - 1) / 8 /* 8 bits in a byte*/;
    }

    /**
     * Picks the server key name by comparing the configured API server with the production server
     * string resource; any other server gets the second name. The field is static, so a later
     * instance built against another server changes the name for every instance.
     */
    private void setNlsPubKeyName()
    {
        if (AppUtils.getApiServer(context).equals(context.getString(R.string.apiServerProduction_text))) {
            NLS_PUB_KEY_NAME = "us-nls.mfgr.Android001";
        } else {
            NLS_PUB_KEY_NAME = "us-nls.mfgr.devShinano";
        }
    }
}
