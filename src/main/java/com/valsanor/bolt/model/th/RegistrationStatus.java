/*
 * The statuses a registration can carry; SUCCESS is the only one.
 */
package com.valsanor.bolt.model.th;

public enum RegistrationStatus {
    SUCCESS
}
