/*
 * Static format checks for form input: password length and character classes, email shape, and
 * mobile number.
 */
package cn.veltavik.forum.utils;

import java.util.regex.Pattern;

public class InputVerify {

    /**
     * True when pwd has min..max characters, each a letter (if allowLetters) or a digit (if
     * allowDigits).
     */
    public static boolean pwd(String pwd, int min, int max, boolean allowLetters,
                              boolean allowDigits) {
        // For example, pwd("abc12", 6, 16, true, true) fails here because the length is 5.
        if (pwd.length() < min || pwd.length() > max) {
            return false;
        }
        for (int i = 0; i < pwd.length(); i++) {
            char c = pwd.charAt(i);
            boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            boolean digit = c >= '0' && c <= '9';
            // A character passes if it belongs to any allowed class, so with only digits allowed
            // "12a" fails at 'a'. Non-ASCII letters always fail.
            if (!(allowLetters && letter) && !(allowDigits && digit)) {
                return false;
            }
        }
        return true;
    }

    public static boolean email(String email) {
        // The whole string must match. The local part allows word characters (including
        // underscore), dots, '+' and '-', and the domain needs at least one dot.
        return Pattern.matches("[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+", email);
    }

    /** Mainland mobile number: 11 digits starting with 1. */
    public static boolean phone(String phone) {
        // Pattern.matches requires the entire input to match, so 12 digits or a leading '+' fail.
        return Pattern.matches("1\\d{10}", phone);
    }
}
