/*
 * Turns a JSON response node into an OrganizationCapabilities object by copying a fixed set of
 * flags from its nested "capabilities" object into a string map. getModel is the public entry
 * point and hands the node to getCapabilities, which reads each field through getNodeString
 * inherited from BaseModelMapper. Each constant is both the JSON field name that is read and the
 * key stored in the map, so changing a constant's value changes both at once. Each call builds a
 * new map, and the class holds no mutable state.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;

import java.util.HashMap;
import java.util.Map;

public class OrganizationCapabilitiesMapper extends BaseModelMapper<OrganizationCapabilities> {
    /**
     * Name of the parent object; every other constant names a field inside it.
     */
    private static final String CAPABILITIES = "capabilities";
    private static final String MULTI_PRODUCT_SUPPORT = "multiProductSupport";
    private static final String SOURCE_FILES_SUPPORT = "sourceFilesSupport";
    private static final String REACHABILITY_SUPPORT = "reachabilitySupport";
    private static final String ENTITLEMENTS_SUPPORT = "entitlementsSupport";
    private static final String PRE_SCAN_BUILDER_ENABLED = "preScanBuilderEnabled";
    private static final String SOURCE_FILE_SCANNING_ENABLED = "sourceFileScanningEnabled";
    private static final String PERSIST_VERSION_PSB = "persistVersionPSB";
    private static final String PSB_IGNORE_LOCKFILE = "psbIgnoreLockFile";
    private static final String REACHABILITY_LANGUAGES = "reachabilityLanguages";
    private static final String PREFERRED_SCAN_ENGINE = "preferredScanEngine";
    private static final String UPDATE_LATEST_ENGINES = "updateLatestEngines";
    /**
     * The constant name drops the "is" prefix, but the JSON field and the map key both keep it, so
     * callers must look up "isScaWrapperScan".
     */
    private static final String SCA_WRAPPER_SCAN = "isScaWrapperScan";
    private static final String CONFIG_NUGET_FEEDS_WITH_ENV_VARS = "shouldConfigNugetFeedsWithEnvVars";
    private static final String REACHABILITY_DRY_RUN = "reachabilityDryRun";
    private static final String DETAILED_SCA_RESULTS_INFO = "detailedScaResultsInfo";
    private static final String AI_BOM_SUPPORT_ENABLED = "aiBomSupportEnabled";
    private static final String ENABLE_ML_SNIPPETS_IN_PLATFORM = "enableMLSnippetsInPlatform";
    private static final String LOCKS_VERIFICATION = "locksVerification";
    private static final String CODE_TRAINING = "codeTraining";

    /**
     * The whole response node is passed in, not the nested capabilities object.
     */
    @Override
    public OrganizationCapabilities getModel(JsonNode jsonNode) {
        Map<String, String> capabilities = getCapabilities(jsonNode);
        return new OrganizationCapabilities(capabilities);
    }

    private Map<String, String> getCapabilities(JsonNode jsonNode) {
        Map<String, String> capabilitiesMap = new HashMap<>();
        // Jackson's get returns null for an absent field, which the check below handles; a null
        // jsonNode itself would throw here.
        JsonNode capabilities = jsonNode.get(CAPABILITIES);
        // Without a capabilities object the result is an empty map rather than a map of null
        // values.
        if (capabilities != null) {
            // All nineteen keys are put unconditionally once the parent exists, so a key is
            // present even if getNodeString yields null for a missing field, since HashMap accepts
            // null values.
            capabilitiesMap.put(MULTI_PRODUCT_SUPPORT, getNodeString(capabilities, MULTI_PRODUCT_SUPPORT));
            capabilitiesMap.put(SOURCE_FILES_SUPPORT, getNodeString(capabilities, SOURCE_FILES_SUPPORT));
            capabilitiesMap.put(REACHABILITY_SUPPORT, getNodeString(capabilities, REACHABILITY_SUPPORT));
            capabilitiesMap.put(ENTITLEMENTS_SUPPORT, getNodeString(capabilities, ENTITLEMENTS_SUPPORT));
            capabilitiesMap.put(PRE_SCAN_BUILDER_ENABLED, getNodeString(capabilities, PRE_SCAN_BUILDER_ENABLED));
            capabilitiesMap.put(SOURCE_FILE_SCANNING_ENABLED, getNodeString(capabilities, SOURCE_FILE_SCANNING_ENABLED));
            capabilitiesMap.put(PERSIST_VERSION_PSB, getNodeString(capabilities, PERSIST_VERSION_PSB));
            capabilitiesMap.put(PSB_IGNORE_LOCKFILE, getNodeString(capabilities, PSB_IGNORE_LOCKFILE));
            capabilitiesMap.put(REACHABILITY_LANGUAGES, getNodeString(capabilities, REACHABILITY_LANGUAGES));
            capabilitiesMap.put(PREFERRED_SCAN_ENGINE, getNodeString(capabilities, PREFERRED_SCAN_ENGINE));
            capabilitiesMap.put(UPDATE_LATEST_ENGINES, getNodeString(capabilities, UPDATE_LATEST_ENGINES));
            capabilitiesMap.put(SCA_WRAPPER_SCAN, getNodeString(capabilities, SCA_WRAPPER_SCAN));
            capabilitiesMap.put(CONFIG_NUGET_FEEDS_WITH_ENV_VARS, getNodeString(capabilities, CONFIG_NUGET_FEEDS_WITH_ENV_VARS));
            capabilitiesMap.put(REACHABILITY_DRY_RUN, getNodeString(capabilities, REACHABILITY_DRY_RUN));
            capabilitiesMap.put(DETAILED_SCA_RESULTS_INFO, getNodeString(capabilities, DETAILED_SCA_RESULTS_INFO));
            capabilitiesMap.put(AI_BOM_SUPPORT_ENABLED, getNodeString(capabilities, AI_BOM_SUPPORT_ENABLED));
            capabilitiesMap.put(ENABLE_ML_SNIPPETS_IN_PLATFORM, getNodeString(capabilities, ENABLE_ML_SNIPPETS_IN_PLATFORM));
            capabilitiesMap.put(LOCKS_VERIFICATION, getNodeString(capabilities, LOCKS_VERIFICATION));
            capabilitiesMap.put(CODE_TRAINING, getNodeString(capabilities, CODE_TRAINING));
        }
        // Example: {"capabilities":{"codeTraining":"true"}} gives a map with nineteen keys, where
        // codeTraining holds what getNodeString returns for that field.
        return capabilitiesMap;
    }
}
