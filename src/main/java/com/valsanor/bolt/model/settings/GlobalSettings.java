/*
 * Holds the repository names to skip, which GhEvent compares with each repository's plain name.
 */
package com.valsanor.bolt.model.settings;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The service's own settings, the same for every repository.
 */
@Getter
@AllArgsConstructor
public class GlobalSettings {
    private final List<String> ignoredRepositories;
}
