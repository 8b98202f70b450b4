/*
 * Host stand-in for the tests and the start example: gives Robolectric's ConnectivityManager one
 * Wi-Fi network that carries this machine's own private IPv4 addresses, and answers NsdManager's
 * browse and resolve calls from the real avahi-browse on the printer stand-in's link
 * (stubs/printer browse). Network.openConnection, whose DNS path Robolectric's android-all cannot
 * run, opens the plain connection instead (Wire, named in robolectric.properties).
 */
package kr.beldanex.care;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;

final class Lan {
	/**
	 * Replaces Network.openConnection with a plain URL.openConnection through the given proxy,
	 * bypassing the per-network DNS lookup.
	 */
	@Implements(Network.class)
	public static class Wire extends ShadowNetwork {
		@Implementation protected URLConnection openConnection(URL url, Proxy proxy) throws java.io.IOException {
			return url.openConnection(proxy);
		}
	}

	/**
	 * Clears the shadow's networks and installs one connected Wi-Fi network whose link addresses
	 * are this machine's own private IPv4 addresses with their real prefix lengths, so address
	 * checks against the network see the host's real subnets.
	 */
	static void wifi(Context context) throws Exception {
		ShadowConnectivityManager manager = shadowOf(context.getSystemService(ConnectivityManager.class));
		manager.clearAllNetworks();
		Network network = ShadowNetwork.newInstance(7);
		manager.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		// The network is marked as not a VPN as well as Wi-Fi.
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
		manager.setNetworkCapabilities(network, caps);
		LinkProperties props = new LinkProperties();
		// Site-local covers 10/8, 172.16/12 and 192.168/16, so loopback and public addresses are
		// left out.
		for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InterfaceAddress a : face.getInterfaceAddresses())
				if (a.getAddress() instanceof Inet4Address && a.getAddress().isSiteLocalAddress())
					props.addLinkAddress(new LinkAddress(a.getAddress(), a.getNetworkPrefixLength()));
		manager.setLinkProperties(network, props);
	}

	/** Runs the main looper until done holds, for at most 20 s. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 50 ms give the 20 s cap; on timeout it returns without failing, and the
		// caller's next assertion reports the failure.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle runs work posted after the last check, even when the condition already
		// held.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Shared across all tests in the JVM, so each service type is browsed once.
	 */
	static final Map<String, List<String[]>> seen = new HashMap<>();

	/** What DNS-SD resolves for type on the stand-in's link: avahi-browse's fields, cached. */
	static synchronized List<String[]> browse(String type) throws Exception {
		// Only non-empty results are cached, so an empty browse is tried again on the next call.
		if (seen.containsKey(type)) return seen.get(type);
		// The script path is relative, so tests must run from the project directory.
		Process browse = new ProcessBuilder("stubs/printer", "browse", type).start();
		List<String[]> found = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(browse.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;)
				if (line.startsWith("=;")) found.add(line.split(";", 10));
		}
		if (!found.isEmpty()) seen.put(type, found);
		return found;
	}

	/** The stand-in printer's address and port, as DNS-SD advertises them. */
	static String[] printer() throws Exception {
		// Field 7 is the resolved address and field 8 the port, both returned as text.
		String[] f = browse("_ipp._tcp").get(0);
		return new String[]{f[7], f[8]};
	}

	/** Answers the listeners browsing for type ("_ipp._tcp") with what avahi resolves; returns the count. */
	static int answer(Context context, String type) throws Exception {
		ShadowNsdManager nsd = shadowOf(context.getSystemService(NsdManager.class));
		List<String[]> found = browse(type);
		for (String[] f : found) {
			NsdServiceInfo info = new NsdServiceInfo();
			info.setServiceName(unescape(f[3]));
			info.setServiceType(type);
			// Listeners are looked up under the type with a trailing dot, the form under which
			// they are registered.
			for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(type + "."))
				listener.onServiceFound(info);
			// Idling lets the found callback run any work it posts, such as a resolve request,
			// before resolve listeners are read.
			shadowOf(Looper.getMainLooper()).idle();
			NsdServiceInfo resolved = new NsdServiceInfo();
			resolved.setServiceName(info.getServiceName());
			// The resolved type is given with a leading dot, unlike the found info.
			resolved.setServiceType("." + type);
			InetAddress host = InetAddress.getByName(f[7]);
			resolved.setHost(host);
			resolved.setHostAddresses(List.of(host));
			resolved.setPort(Integer.parseInt(f[8]));
			// Each TXT entry is a quoted key=value; for example "a=b" gives key a and value b, and
			// an empty value is allowed.
			Matcher txt = Pattern.compile("\"([^=\"]+)=([^\"]*)\"").matcher(f[9]);
			while (txt.find()) resolved.setAttribute(txt.group(1), txt.group(2));
			for (NsdManager.ResolveListener listener : nsd.getResolveListeners(info))
				listener.onServiceResolved(resolved);
		}
		return found.size();
	}

	static String unescape(String name) {
		// Replaces each backslash followed by three decimal digits with the character of that
		// code, for example \032 with a space; other backslashes are kept.
		Matcher m = Pattern.compile("\\\\(\\d{3})").matcher(name);
		StringBuilder out = new StringBuilder();
		while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement("" + (char) Integer.parseInt(m.group(1))));
		return m.appendTail(out).toString();
	}
}
