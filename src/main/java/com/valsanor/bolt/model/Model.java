package com.valsanor.bolt.model;

/**
 * The supertype of the webhook payloads.
 */
public abstract class Model {
}
