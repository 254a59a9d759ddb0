/*
 * Immutable API base URL, user key and organization token, sent by SastManager on every findings
 * call.
 */
package com.valsanor.bolt.model.sast;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Where the scanning platform's API is, and the credentials its calls send.
 */
@Getter
@AllArgsConstructor
public class SastConnectionData {
    private final String apiUrl;
    private final String userKey;
    private final String orgToken;
}
