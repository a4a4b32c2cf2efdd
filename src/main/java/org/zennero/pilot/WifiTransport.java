/*
 * Opens a peer connection over a non-VPN Wi-Fi network on a fixed TCP port and returns the
 * socket's streams. The master side listens on the first IPv4 Wi-Fi address and accepts one peer;
 * the other side connects to a typed IPv4 address. Both sides reject peers outside the local
 * subnet through onSubnet, and each socket is passed to the Links owner under the given slot as
 * soon as it exists.
 */
package org.zennero.pilot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

final class WifiTransport implements PeerTransport {
private static final int PORT=42871;
private final Context context;
WifiTransport(Context c){context=c;}
/**
 * Returns the first network with Wi-Fi transport and no VPN transport, or null when there is none.
 */
Network wifi(){ConnectivityManager manager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
for(Network network:manager.getAllNetworks()){NetworkCapabilities caps=manager.getNetworkCapabilities(network);if(caps!=null&&caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)&&!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))return network;}
return null;}
LinkAddress address(Network network){if(network==null)return null;LinkProperties properties=((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getLinkProperties(network);
// Returns only the first IPv4 address; IPv6 addresses are skipped. Returns null when there are no
// link properties or no IPv4 address.
if(properties!=null)for(LinkAddress link:properties.getLinkAddresses())if(link.getAddress() instanceof Inet4Address)return link;return null;}
// IPv4 peer must share every prefix bit with the local address and be a unicast, non-loopback host
static boolean onSubnet(InetAddress peer,LinkAddress local){byte[] a=peer.getAddress(),l=local.getAddress().getAddress();if(a.length!=4)return false;for(int bit=0;bit<local.getPrefixLength();bit++){int i=bit/8;if(((l[i]^a[i])&(128>>(bit%8)))!=0)return false;}
return !peer.isMulticastAddress()&&!peer.isLoopbackAddress()&&!peer.isAnyLocalAddress();}
@Override
public PeerTransport.Streams open(Links owner,int slot,boolean master,String remote)throws Exception{Network network=wifi();LinkAddress local=address(network);if(local==null)throw new IOException("Join a Wi-Fi network");Socket socket;
// Backlog 1 and closing the server after one accept mean each open serves exactly one peer. The
// subnet check can only run after accept.
if(master){ServerSocket server=new ServerSocket();owner.attach(slot,server);server.setReuseAddress(true);server.bind(new InetSocketAddress(local.getAddress(),PORT),1);socket=server.accept();owner.attach(slot,socket);server.close();
if(!onSubnet(socket.getInetAddress(),local)){throw new IOException("Peer is outside Wi-Fi subnet");}
}else{if(!remote.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}"))throw new IOException("Enter the peer Wi-Fi IPv4 address");InetAddress target=InetAddress.getByName(remote);if(!onSubnet(target,local))throw new IOException("Peer is outside Wi-Fi subnet");socket=network.getSocketFactory().createSocket();owner.attach(slot,socket);socket.connect(new InetSocketAddress(target,PORT),7000);}
// A 15-second read timeout makes reads from a silent peer fail instead of blocking indefinitely.
socket.setSoTimeout(15000);return new PeerTransport.Streams(socket.getInputStream(),socket.getOutputStream());}
}
