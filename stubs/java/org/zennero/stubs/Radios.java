/*
 * Stand-in for the phone's Wi-Fi radio as Android reports it: Robolectric's ConnectivityManager is
 * told of a connected, validated, unmetered Wi-Fi network whose link carries the given IPv4 address
 * and prefix, as on a phone joined to that Wi-Fi. The address is a setting (the phone.wifi
 * property, or a test's argument), never fixed in code. Sockets and connections opened on that
 * network are real ones on this machine. Its Bluetooth radio is on with paired phones when the
 * phone.bluetooth setting gives ADDRESS,NAME=ADDRESS[,NAME=ADDRESS…].
 */
package org.zennero.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class Radios {
    /** Joins Wi-Fi with this address, for example "10.77.0.2/24" for a phone in a test namespace. */
    public static void wifi(String addressWithPrefix) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        var shadow = shadowOf(manager);
        shadow.clearAllNetworks();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadow.setActiveNetworkInfo(info);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int c : new int[] { NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN })
            shadowOf(caps).addCapability(c);
        shadow.setNetworkCapabilities(network, caps);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(addressWithPrefix));
        shadow.setLinkProperties(network, link);
    }

    /** Turns the Bluetooth radio on with this address, paired with the phones NAME=ADDRESS (see Rfcomm). */
    public static void bluetooth(String address, String... paired) {
        var app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setAddress(address);
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String pair : paired) {
            BluetoothDevice peer = adapter.getRemoteDevice(pair.substring(pair.indexOf('=') + 1));
            shadowOf(peer).setName(pair.substring(0, pair.indexOf('=')));
            shadowOf(peer).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(peer);
        }
        shadowOf(adapter).setBondedDevices(bonded);
    }
}
