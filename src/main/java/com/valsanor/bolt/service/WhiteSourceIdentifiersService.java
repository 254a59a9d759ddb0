/*
 * Looks up registrations by reading and parsing the whole identifiers file on every call, so
 * changes to the file apply to the next webhook without a restart.
 */
package com.valsanor.bolt.service;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.logs.ScmLogger;
import com.valsanor.bolt.model.settings.WhiteSourceIdentifiers;
import com.valsanor.common.http.JsonHttp;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Finds registrations in the identifiers file, a JSON array of them.
 */
public class WhiteSourceIdentifiersService {
    private final ScmLogger logger = new ScmLogger(WhiteSourceIdentifiersService.class);
    private final Path identifiersFile;

    public WhiteSourceIdentifiersService(Path identifiersFile) {
        this.identifiersFile = identifiersFile;
    }

    /**
     * The first registration that matches, or null.
     */
    public WhiteSourceIdentifiers getWhiteSourceIdentifiers(ScmLogContext logContext, WhiteSourceIdentifiersParameters parameters) {
        try {
            // A missing file and malformed JSON both raise an IOException subtype, and both lead
            // to null below.
            WhiteSourceIdentifiers[] all = JsonHttp.MAPPER.readValue(identifiersFile.toFile(), WhiteSourceIdentifiers[].class);
            // When several entries match, their order in the file decides which one is returned.
            return Arrays.stream(all).filter(parameters::matches).findFirst().orElse(null);
        } catch (IOException e) {
            logger.error(logContext, "Failed to read the identifiers file", e);
            return null;
        }
    }
}
