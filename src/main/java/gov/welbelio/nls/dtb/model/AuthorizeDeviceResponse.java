package gov.welbelio.nls.dtb.model;

import java.security.PrivateKey;

/**
 * The service's answer to a device authorisation request. A code of RESULT_SUCCESS_CODE means the
 * device is authorised; the key name and the decrypted private key are then set.
 */
public class AuthorizeDeviceResponse {
	public static final String RESULT_SUCCESS_CODE = "0";

	private String code;
	private String subCode;
	private String message;
	private String rsaPrivateKeyName;
	private PrivateKey rsaPrivateKey;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRsaPrivateKeyName() {
		return rsaPrivateKeyName;
	}

	public void setRsaPrivateKeyName(String rsaPrivateKeyName) {
		this.rsaPrivateKeyName = rsaPrivateKeyName;
	}

	public PrivateKey getRsaPrivateKey() {
		return rsaPrivateKey;
	}

	public void setRsaPrivateKey(PrivateKey rsaPrivateKey) {
		this.rsaPrivateKey = rsaPrivateKey;
	}

}
