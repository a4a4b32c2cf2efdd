/*
 * Stand-in for the Bluetooth radio link between two phones: Robolectric shadows, named in
 * robolectric.properties, that join the RFCOMM sockets of phones in different processes. A phone
 * listening with listenUsingRfcommWithServiceRecord accepts on a Unix domain socket named after its
 * own adapter address in a shared directory (java.io.tmpdir/rfcomm), and a paired phone's
 * createRfcommSocketToServiceRecord socket connects to the one named after that device's address.
 * Unix domain sockets reach across network namespaces, as the radio does.
 */
package org.zennero.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

public final class Rfcomm {
    static Path place(String address) throws IOException {
        Path dir = Path.of(System.getProperty("java.io.tmpdir"), "rfcomm");
        Files.createDirectories(dir);
        return dir.resolve(address);
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID service) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ((Socket) Shadow.extract(socket)).remote = device.getAddress();
            return socket;
        }
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        String remote;
        volatile SocketChannel channel;

        /** Like a radio's page, it keeps trying for about five seconds until the other phone listens. */
        @Implementation
        protected void connect() throws IOException {
            for (int tries = 0; ; tries++) {
                try { channel = SocketChannel.open(UnixDomainSocketAddress.of(place(remote))); return; }
                catch (IOException refused) { if (tries == 50) throw refused; }
                try { Thread.sleep(100); } catch (InterruptedException e) { throw new IOException(e); }
            }
        }

        @Implementation
        protected InputStream getInputStream() { return Channels.newInputStream(channel); }

        @Implementation
        protected OutputStream getOutputStream() { return Channels.newOutputStream(channel); }

        @Implementation
        protected void close() throws IOException { if (channel != null) channel.close(); }
    }

    @Implements(BluetoothServerSocket.class)
    public static class Server extends ShadowBluetoothServerSocket {
        volatile ServerSocketChannel server;

        @Implementation
        protected BluetoothSocket accept(int timeout) throws IOException {
            Path place = place(BluetoothAdapter.getDefaultAdapter().getAddress());
            Files.deleteIfExists(place);
            server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(place));
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ((Socket) Shadow.extract(socket)).channel = server.accept();
            return socket;
        }

        @Implementation
        protected void close() throws IOException { if (server != null) server.close(); }
    }
}
