/*
 * Robolectric shadow for android.net.Network, named in robolectric.properties: on a phone,
 * Network.openConnection opens a connection whose sockets go out on that network. Android's own
 * implementation needs the phone's libcore, so here the connection is opened by the JVM, which
 * reaches the other hosts on this machine directly.
 */
package org.zennero.stubs;

import android.net.Network;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowBoundNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return url.openConnection(proxy);
    }
}
