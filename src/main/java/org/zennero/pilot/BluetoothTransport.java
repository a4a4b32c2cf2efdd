/*
 * Opens a Bluetooth RFCOMM link to another phone and returns its input and output streams. In host
 * mode it listens on a fixed service UUID and accepts one connection; otherwise it connects to an
 * already paired device while a deadline from links runs. Each socket is handed to links under the
 * given id before the call that blocks on it.
 */
package org.zennero.pilot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

final class BluetoothTransport implements PeerTransport {
	private static final UUID SERVICE =
			UUID.fromString("ad38ac4a-e790-42ca-8f84-a6d2950de03e");
	private final Context context;

	BluetoothTransport(Context context) { this.context = context; }

	BluetoothAdapter adapter() {
		BluetoothManager manager = (BluetoothManager)context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager == null ? null : manager.getAdapter();
	}

	@Override
	public PeerTransport.Streams open(Links links, int id, boolean host,
	                  String address) throws Exception {
		BluetoothAdapter bluetooth = adapter();
		if (bluetooth == null || !bluetooth.isEnabled())
			throw new IOException("Enable Bluetooth in Android");
		BluetoothSocket socket;
		// The server socket goes to links before accept blocks, and is closed after one accept, so
		// each call serves one peer.
		if (host) {
			BluetoothServerSocket server = bluetooth
					.listenUsingRfcommWithServiceRecord(
							"District Signal private test", SERVICE);
			links.attach(id, server);
			socket = server.accept();
			links.attach(id, socket);
			server.close();
		} else {
			BluetoothDevice peer = bluetooth.getRemoteDevice(address);
			if (peer.getBondState() != BluetoothDevice.BOND_BONDED)
				throw new IOException("Pair phones in Android settings first");
			socket = peer.createRfcommSocketToServiceRecord(SERVICE);
			links.attach(id, socket);
			ScheduledFuture<?> deadline = links.deadline(id);
			// The deadline is cancelled whether connect succeeds or throws.
			try { socket.connect(); } finally { deadline.cancel(false); }
		}
		return new PeerTransport.Streams(socket.getInputStream(),
				socket.getOutputStream());
	}
}
