/*
 * One entry of the identifiers JSON array, which Jackson maps onto these fields by name.
 */
package com.valsanor.bolt.model.settings;

import com.valsanor.bolt.model.th.RegistrationStatus;

import lombok.Data;

/**
 * One registration of the identifiers file: which GitHub installation or account belongs to which organization
 * of the scanning platform, and how to reach both.
 */
@Data
public class WhiteSourceIdentifiers {
    /**
     * installationId, owner and uniqueAccountId are the only fields that
     * WhiteSourceIdentifiersParameters matches on.
     */
    private String installationId;
    private String owner;
    private String uniqueAccountId;
    private MultiOrgMode multiOrgMode;
    private RegistrationStatus registrationStatus;
    private String wssUrl;
    private String orgToken;
    /**
     * serviceUserKey, not userKey, is what SastManager puts in its connection data.
     */
    private String serviceUserKey;
    private String userKey;
    private String adminEmail;
    private String scmAppId;
    private String scmSecretName;
}
