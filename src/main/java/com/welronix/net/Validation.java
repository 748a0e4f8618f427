package com.welronix.net;

/**
 * A utility class for validating user input.
 */
public class Validation {

    /**
     * Utility function for checking an email address for validity.
     * <p>
     * This does some sanity checks for the address.
     * 
     * @param address
     *            Address to check
     * @return true if the address seems valid
     */
    public static boolean checkEmail(String address) {
        // Rejects null and whitespace-only input before any index lookup.
        if (!checkString(address)) {
            return false;
        }

        // If there is not '@', invalid
        if (address.indexOf("@") == -1) {
            return false;
        }

        // If there is not '.', invalid
        if (address.indexOf(".") == -1) {
            return false;
        }

        // If there is not '.' after '@', invalid
        if (address.indexOf(".", address.indexOf("@")) == -1) {
            return false;
        }

        // '@' should not be first character
        if (address.charAt(0) == '@') {
            return false;
        }

        // '.' should not be last character
        if (address.charAt(address.length() - 1) == '.') {
            return false;
        }

        return true;
    }

    /**
     * Check if a String contains valid content.
     * <p>
     * This method will return true if the supplied String is not null and not
     * just whitespace. This is for checking that fields that must have real
     * content are not null, or just spaces.
     * 
     * @param str
     *            The String to check.
     * @return true if the String is not null and contains some non-whitespace
     *         characters.
     */
    public static boolean checkString(String str) {
        if (str == null) {
            return false;
        }
        // trim strips every character up to and including the space character, not only spaces.
        return (str.trim().length() != 0);
    }

}
