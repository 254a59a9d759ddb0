/*
 * The values a registration's multiOrgMode field can take.
 */
package com.valsanor.bolt.model.settings;

public enum MultiOrgMode {
    SINGLE_ORG,
    MULTI_ORG,
    ERROR
}
