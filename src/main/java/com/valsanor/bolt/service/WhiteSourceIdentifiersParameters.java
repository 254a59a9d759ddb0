/*
 * A filter for registrations, built only through its two factory methods and applied by
 * WhiteSourceIdentifiersService to each entry of the identifiers file.
 */
package com.valsanor.bolt.service;

import com.valsanor.bolt.model.settings.WhiteSourceIdentifiers;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * What a registration is looked up by; a field left null matches any value.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class WhiteSourceIdentifiersParameters {
    private final String installationId;
    private final String owner;
    private final String uniqueAccountId;

    public static WhiteSourceIdentifiersParameters byInstallationId(String installationId) {
        return new WhiteSourceIdentifiersParameters(installationId, null, null);
    }

    public static WhiteSourceIdentifiersParameters multiOrgGetByAccount(String owner, String uniqueAccountId) {
        return new WhiteSourceIdentifiersParameters(null, owner, uniqueAccountId);
    }

    /**
     * All three fields must match. For example, multiOrgGetByAccount("acme", "42") accepts any
     * installation id but needs owner acme and account id 42.
     */
    boolean matches(WhiteSourceIdentifiers identifiers) {
        return matches(installationId, identifiers.getInstallationId())
                && matches(owner, identifiers.getOwner())
                && matches(uniqueAccountId, identifiers.getUniqueAccountId());
    }

    private static boolean matches(String wanted, String actual) {
        // A non-null wanted value never matches a null field; the comparison is exact and
        // case-sensitive.
        return wanted == null || wanted.equals(actual);
    }
}
