/*
 * Browses for IPP and IPPS printers over DNS-SD for 12.5 seconds, resolves newly found services
 * one at a time, and passes each usable IPv4 endpoint to the owner's probe. Listener callbacks
 * post their work to the main-looper handler, so the queue, the seen set and the flags change only
 * on that thread. close stops browsing, drops queued callbacks and releases the multicast lock;
 * searchDone follows from the timeout or from a failed start.
 */
package kr.beldanex.care;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 짧은 기간 mDNS/DNS-SD로 IPP 서비스를 찾아 확인 대상으로 넘긴다. */
final class Discovery {
    final Main owner;
    final NsdManager nsd;
    final Handler ui = new Handler(Looper.getMainLooper());
    final List<NsdManager.DiscoveryListener> listeners = new ArrayList<>();
    final ArrayDeque<NsdServiceInfo> pending = new ArrayDeque<>();
    /**
     * Keys join service type and service name, so one printer advertised under both types is
     * resolved twice; no more than 40 keys are accepted.
     */
    final Set<String> seen = new HashSet<>();
    WifiManager.MulticastLock lock;
    boolean resolving, closed;

    Discovery(Main owner) {
        this.owner = owner;
        nsd = owner.getSystemService(NsdManager.class);
    }

    void start() {
        try {
            WifiManager wifi = owner.getApplicationContext().getSystemService(WifiManager.class);
            // The multicast lock lets Wi-Fi receive the multicast DNS replies until close releases
            // it.
            if (wifi != null) (lock = wifi.createMulticastLock("care-discovery")).acquire();
            browse("_ipp._tcp.");
            browse("_ipps._tcp.");
            // close clears this callback too, so an earlier close suppresses this searchDone call.
            ui.postDelayed(() -> { close(); owner.searchDone(); }, 12_500);
        } catch (RuntimeException e) { close(); owner.searchDone(); }
    }

    void browse(String type) {
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String t, int error) {}
            @Override public void onStopDiscoveryFailed(String t, int error) {}
            @Override public void onDiscoveryStarted(String t) {}
            @Override public void onDiscoveryStopped(String t) {}
            @Override public void onServiceLost(NsdServiceInfo info) {}
            @Override public void onServiceFound(NsdServiceInfo info) {
                ui.post(() -> {
                    if (closed || seen.size() >= 40 || !seen.add(type + info.getServiceName())) return;
                    pending.add(info);
                    resolve();
                });
            }
        };
        nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
        listeners.add(listener);
    }

    void resolve() {
        // Takes a new item only when no resolve is in flight; every completion path clears
        // resolving and calls resolve again, draining the queue in order.
        if (closed || resolving || pending.isEmpty()) return;
        resolving = true;
        try {
            // The item leaves the queue before the call, so if resolveService throws, that item is
            // skipped and the next one is tried later.
            nsd.resolveService(pending.remove(), new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo info, int code) {
                    ui.post(() -> { resolving = false; resolve(); });
                }
                @Override public void onServiceResolved(NsdServiceInfo info) {
                    ui.post(() -> {
                        if (closed) return;
                        InetAddress raw = info.getHost();
                        // From API 34 the first IPv4 host address replaces the single host, which
                        // may be IPv6; only an IPv4 host with a positive port is probed, with the
                        // rp TXT value as text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) for (InetAddress a : info.getHostAddresses())
                            if (a instanceof Inet4Address) { raw = a; break; }
                        byte[] rp = info.getAttributes().get("rp");
                        if (raw instanceof Inet4Address && info.getPort() > 0)
                            owner.probe(raw.getHostAddress(), info.getPort(),
                                    rp == null ? "" : new String(rp, StandardCharsets.UTF_8),
                                    info.getServiceType().contains("_ipps"), false);
                        resolving = false;
                        resolve();
                    });
                }
            });
        } catch (RuntimeException e) { resolving = false; ui.post(this::resolve); }
    }

    void close() {
        if (closed) return;
        closed = true;
        ui.removeCallbacksAndMessages(null);
        for (NsdManager.DiscoveryListener listener : listeners) {
            try { nsd.stopServiceDiscovery(listener); } catch (RuntimeException ignored) {}
        }
        if (lock != null && lock.isHeld()) lock.release();
    }
}
