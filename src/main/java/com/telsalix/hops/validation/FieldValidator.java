/*
 * Checks email, IPv4 and password fields against regular expressions and records each failure
 * message in a caller-supplied map from request parameter name to message list. The check methods
 * share the private fail helper, which appends a message and returns false, so the returned result
 * and the recorded messages stay in step. The pattern getters expose the same expressions the
 * checks use.
 */
package com.telsalix.hops.validation;

import com.telsalix.hops.RequestParameter;
import com.telsalix.hops.core.IpAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates request fields. A failed check adds a message under the field's request parameter name
 * and returns false; an empty or missing value always fails.
 */
public abstract class FieldValidator
{
    private static final String EMAIL_ADDRESS_PATTERN = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private static final String IP_ADDRESS_PATTERN = "((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
    /**
     * One rule a pattern, each with the message given when it is broken.
     */
    private static final String[][] PASSWORD_RULES = {
        { ".{8,}", "The password must be at least 8 characters long." },
        { ".*[a-z].*", "The password must contain a lower case letter." },
        { ".*[A-Z].*", "The password must contain an upper case letter." },
        { ".*[0-9].*", "The password must contain a digit." }
    };

    public static String getEmailAddressPattern()
    {
        return EMAIL_ADDRESS_PATTERN;
    }

    public static String getIPAddressPattern()
    {
        return IP_ADDRESS_PATTERN;
    }

    public static String[] getPasswordFieldPatterns()
    {
        // Builds a fresh array on each call, in rule order, so callers can't alter PASSWORD_RULES
        // through it.
        String[] patterns = new String[PASSWORD_RULES.length];
        for (int i = 0; i < PASSWORD_RULES.length; i++)
        {
            patterns[i] = PASSWORD_RULES[i][0];
        }
        return patterns;
    }

    public static boolean isEmailAddress(String value, Map<String, List<String>> messages)
    {
        if (StringUtils.isEmpty(value) || !value.matches(EMAIL_ADDRESS_PATTERN))
        {
            return fail(RequestParameter.EMAIL_ADDRESS, "Enter a valid email address.", messages);
        }
        return true;
    }

    public static boolean isSuitableIPAddress(String value, boolean allowLoopback, Map<String, List<String>> messages)
    {
        // The empty check comes first so matches is never called on null, and the pattern is
        // checked before IpAddress sees the value.
        if (StringUtils.isEmpty(value) || !value.matches(IP_ADDRESS_PATTERN) || !IpAddress.isSuitableIPAddress(value, allowLoopback))
        {
            return fail(RequestParameter.IPADDRESS, "Enter a suitable IPv4 address.", messages);
        }
        return true;
    }

    public static boolean isPasswordValid(String value, Map<String, List<String>> messages)
    {
        if (StringUtils.isEmpty(value))
        {
            return fail(RequestParameter.P4_SUPER_PASSWORD, "Enter a password.", messages);
        }
        boolean valid = true;
        // Every rule is checked even after one fails, so a value like short collects three
        // messages: length, upper case and digit.
        for (String[] rule : PASSWORD_RULES)
        {
            if (!value.matches(rule[0]))
            {
                valid = fail(RequestParameter.P4_SUPER_PASSWORD, rule[1], messages);
            }
        }
        return valid;
    }

    private static boolean fail(RequestParameter field, String message, Map<String, List<String>> messages)
    {
        // computeIfAbsent creates the list once per parameter name, and messages keep the order in
        // which checks failed.
        messages.computeIfAbsent(field.getParameterName(), k -> new ArrayList<>()).add(message);
        return false;
    }
}
