/*
 * A finding as the platform returns it, with three flags for its suppression state.
 */
package com.valsanor.bolt.model.sast;

import lombok.Data;

@Data
public class SastFinding {
    private String id;
    private String scanId;
    private String projectId;
    private boolean suppressed;
    private boolean suppressionRequested;
    private boolean suppressionRejected;
}
