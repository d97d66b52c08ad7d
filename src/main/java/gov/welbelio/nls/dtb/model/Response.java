/*
 * Holds a service reply: code, subcode, message, item URL and its expiry string, plus system
 * messages. addSystemMessage files each message in a two-level map keyed by numeric group and
 * subgroup, and also appends it to sysMsgs, which keeps arrival order and duplicates.
 * getSystemMessage reads back one entry by group, using subgroup 0 when none is given.
 */
package gov.welbelio.nls.dtb.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Response {
        public static String RESULT_SUCCESS_CODE = "0";
	private String code;
	private String subCode;
	private String message;
	private String itemURL;
	private String urlExpiresUTC;
	private List<String> sysMsgs;
	/**
	 * Maps group number to subgroup number to message text; a repeated group and subgroup pair
	 * replaces the earlier message here.
	 */
	private HashMap<Integer, HashMap<Integer, String>> systemmessage = new HashMap<Integer, HashMap<Integer, String>>();
	
        public Response() {
                sysMsgs = new ArrayList<String>();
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
         * Both keys are parsed with Integer.valueOf, so a null or non-numeric group throws
         * NumberFormatException before anything is stored, while a null subGroup is stored as 0.
         * For example, ("3", null, "x") lands under 3 then 0, and getSystemMessage(3) returns "x".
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
                sysMsgs.add(msg);
        }
        
        public String getSystemMessage(Integer group) {
                return getSystemMessage(group, Integer.valueOf("0"));
        }
        
        /**
         * Returns null when the group is absent or when the group has no entry for that subgroup.
         */
        public String getSystemMessage(Integer group, Integer subGroup) {
                HashMap<Integer, String>objxs =  systemmessage.get(group);
                if(objxs != null)
                        return objxs.get(subGroup);

                return null;
        }

        /**
         * Returns the internal map itself, so changes made by a caller affect this response.
         */
        public HashMap<Integer, HashMap<Integer, String>> getSystemMessages() {
                return systemmessage;
        }
        public String getItemURL() {
                return itemURL;
        }
        public List<String> getSysMsgs() {
                return sysMsgs;
        }
        public void setItemURL(String itemURL) {
                this.itemURL = itemURL;
        }

		public String getUrlExpiresUTC() {
			return urlExpiresUTC;
		}

		public void setUrlExpiresUTC(String urlExpiresUTC) {
			this.urlExpiresUTC = urlExpiresUTC;
		}	
}
