/*
 * Holds a login reply's code, subcode and message, plus system messages kept in a map from numeric
 * group to numeric subgroup to text. Unlike Response, there is no ordered message list, so a
 * repeated group and subgroup keeps only the last message.
 */
package gov.welbelio.nls.dtb.model;

import java.util.HashMap;

public class UserLoginResponse {
    public static String RESULT_SUCCESS_CODE = "0";
	private String code;
	private String subCode;
	private String message;
	private HashMap<Integer, HashMap<Integer, String>> systemmessage = new HashMap<Integer, HashMap<Integer, String>>();
	
    public UserLoginResponse() {
    }

    /**
     * @return the message
     */
    public String getMessage() {
    	return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
    	this.message = message;
    }

    /**
     * @return the code
     */
    public String getCode() {
    	return code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(String code) {
    	this.code = code;
    }

    /**
     * @return the subCode
     */
    public String getSubCode() {
    	return subCode;
    }

    /**
     * @param subCode the subCode to set
     */
    public void setSubCode(String subCode) {
    	this.subCode = subCode;
    }
    
    /**
     * Group and subgroup strings go through Integer.valueOf, so a null or non-numeric group throws
     * NumberFormatException. A null subGroup becomes 0, which is the subgroup the one-argument
     * getSystemMessage reads.
     */
    public void addSystemMessage(String group, String subGroup, String msg) {
            if(null == subGroup)
                    subGroup = String.valueOf("0");
            HashMap<Integer,String> objs = systemmessage.get(Integer.valueOf(group));
            if (objs == null) {
                    HashMap<Integer,String> objxs = new HashMap<Integer,String>();                        
                    objxs.put(Integer.valueOf(subGroup), msg);
                    systemmessage.put(Integer.valueOf(group), objxs);
            } else {
                    objs.put(Integer.valueOf(subGroup), msg);
            }
    }
    
    public String getSystemMessage(Integer group) {
            return getSystemMessage(group, Integer.valueOf("0"));
    }
    
    /**
     * Returns null when either the group or its subgroup has no entry.
     */
    public String getSystemMessage(Integer group, Integer subGroup) {
            HashMap<Integer, String>objxs =  systemmessage.get(group);
            if(objxs != null)
                    return objxs.get(subGroup);

            return null;
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<Integer, HashMap<Integer, String>> getSystemMessages() {
            return systemmessage;
    }

}
