/*
 * Pulls a finding snapshot id out of an issue body by taking the first UUID-shaped text in it.
 */
package com.valsanor.bolt.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IssueUtils {
    /**
     * Matches groups of 8, 4, 4, 4 and 12 hex digits in either case. There are no word boundaries,
     * so a UUID inside a longer hex run still matches.
     */
    private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private IssueUtils() {
    }

    /**
     * The first UUID in the issue body, or null.
     */
    public static String getFindingSnapshotIdFromIssueBody(String body) {
        if (body == null) {
            return null;
        }
        Matcher matcher = UUID.matcher(body);
        // find returns the first match anywhere in the body, not only at its start.
        return matcher.find() ? matcher.group() : null;
    }
}
