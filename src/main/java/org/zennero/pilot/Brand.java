/*
 * Fixed display names and host names for other code to read; ORIGIN is HOST with an HTTPS scheme
 * prefixed.
 */
package org.zennero.pilot;

/** Product naming and host constants. */
final class Brand {
    static final String PARENT = "Example Parent Collective";
    static final String NAME = "District Signal";
    static final String TAGLINE = "Your network. Your frequency.";
    static final String SHORT = "DS";
    static final String HOST = "signal.parent.example";
    static final String LEGACY_HOST = "zennero.parent.example";
    static final String PARENT_URL = "https://parent.example";
    static final String ORIGIN = "https://" + HOST;
}
