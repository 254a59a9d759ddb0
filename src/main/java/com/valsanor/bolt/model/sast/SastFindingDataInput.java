/*
 * Names one finding by its finding, scan and project ids; it is made through the builder.
 */
package com.valsanor.bolt.model.sast;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class SastFindingDataInput {
    private final String findingId;
    private final String scanId;
    private final String projectId;
}
