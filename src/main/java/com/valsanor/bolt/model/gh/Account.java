/*
 * A GitHub account in a payload, with its login read into name.
 */
package com.valsanor.bolt.model.gh;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class Account {
    @JsonProperty("login")
    private String name;
    private String id;
}
