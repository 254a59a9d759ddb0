/*
 * An immutable map from capability names to values for one organization.
 */
package com.valsanor.bolt.model.ws;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class OrganizationCapabilities {
    private final Map<String, String> capabilities;
}
