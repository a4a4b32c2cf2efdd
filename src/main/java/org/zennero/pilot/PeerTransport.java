/*
 * A way to reach another phone: open returns the connected streams. Links hands itself, the
 * generation slot and the side (master listens, the other connects to remote), and the transport
 * attaches each socket to the owner under that slot before it blocks on it.
 */
package org.zennero.pilot;

import java.io.InputStream;
import java.io.OutputStream;

interface PeerTransport {
    final class Streams {
        final InputStream input;
        final OutputStream output;
        Streams(InputStream input, OutputStream output) { this.input = input; this.output = output; }
    }

    Streams open(Links owner, int slot, boolean master, String remote) throws Exception;
}
