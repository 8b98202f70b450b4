/*
 * Describes one IPP printer endpoint and turns it to and from JSON. It checks that the host is a
 * private IPv4 address on the same non-VPN Wi-Fi or Ethernet subnet as the phone. Requests go over
 * HTTP(S) bound to that network, and replies are parsed by Ipp. find probes candidate paths to
 * build a Printer. print re-reads the device, confirms it is the same model and uid, and sends the
 * job without retrying after a send failure.
 */
package kr.beldanex.care;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

// Identity, endpoint, and network validation.
final class Printer {
	/**
	 * The state field is optional in JSON; optString yields "" when it is absent.
	 */
	final String ip, path, model, uid, state;
	final int port; final boolean secure;
	Printer(String ip, int port, String path, boolean secure, String model, String uid, String state) {
		this.ip = ip; this.port = port; this.path = path; this.secure = secure;
		this.model = model; this.uid = uid; this.state = state;
	}
	Printer(JSONObject o) throws JSONException {
		this(o.getString("ip"), o.getInt("port"), o.getString("path"), o.getBoolean("tls"),
				o.getString("model"), o.getString("uid"), o.optString("state"));
	}
	JSONObject json() throws JSONException {
		return new JSONObject().put("ip", ip).put("port", port).put("path", path)
				.put("tls", secure).put("uid", uid).put("model", model).put("state", state);
	}
	String uri() { return (secure ? "ipps" : "ipp") + "://" + ip + ":" + port + path; }
	static InetAddress v4(String host) throws IOException {
		if(!host.matches("(0|[1-9][0-9]{0,2})(\\.(0|[1-9][0-9]{0,2})){3}"))
			throw new IOException("IPv4 주소를 확인하세요.");
		String[] parts = host.split("\\.");
		byte[] bytes = new byte[4];
		for(int i = 0; i < 4; ++i) {
			int value = Integer.parseInt(parts[i]);
			if(value > 255) throw new IOException("IP 숫자 범위 오류");
			// The byte cast wraps values, so 200 becomes -56; getByAddress reads the raw bits.
			bytes[i] = (byte)value;
		}
		InetAddress address = InetAddress.getByAddress(bytes);
		// Accepts only the private 10/8, 172.16/12 and 192.168/16 ranges and the link-local
		// 169.254/16 range.
		if(!address.isSiteLocalAddress() && !address.isLinkLocalAddress())
			throw new IOException("같은 내부망의 사설 IPv4만 가능합니다.");
		return address;
	}
	/**
	 * Returns the first non-VPN Wi-Fi or Ethernet network that has its own IPv4 address on the
	 * printer's subnet. A local address equal to the printer's is ignored.
	 */
	static Network lan(Context context, String host) throws IOException {
		InetAddress printer = v4(host);
		ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
		for(Network network : manager.getAllNetworks()) {
			NetworkCapabilities caps = manager.getNetworkCapabilities(network);
			if(caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
					|| !(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
					|| caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue;
			LinkProperties props = manager.getLinkProperties(network);
			if(props == null) continue;
			for(LinkAddress link : props.getLinkAddresses())
				if(link.getAddress() instanceof Inet4Address && !link.getAddress().equals(printer)
						&& link.getPrefixLength() >= 1
						&& sameLan(link.getAddress().getAddress(), printer.getAddress(), link.getPrefixLength()))
					return network;
		}
		throw new IOException("휴대폰과 프린터를 같은 Wi-Fi에 연결하세요.");
	}
	static boolean sameLan(byte[] local, byte[] remote, int prefix) {
		if(local.length != 4 || remote.length != 4 || prefix < 1 || prefix > 32) return false;
		for(int i = 0; i < 4 && prefix > 0; ++i, prefix -= 8) {
			// When 8 or more prefix bits remain the shift is zero, giving 0xff; & 0xff drops the
			// bits shifted above the byte.
			int mask = 0xff << (8 - Math.min(8, prefix)) & 0xff;
			if((mask & (local[i] ^ remote[i])) != 0) return false;
		}
		return true;
	}
	Ipp send(Context context, Ipp.Request request, boolean wait) throws IOException {
		// The path must start with "/", have at most 181 characters and contain no "..". The port
		// must be between 1 and 65535.
		if(!path.matches("/[a-zA-Z0-9/_~.%-]{0,180}") || path.contains("..") || port < 1 || port > 65535)
			throw new IOException("인쇄 경로를 확인하세요.");
		Network network = lan(context, ip);
		// Opening through the chosen Network keeps traffic on the LAN interface rather than mobile
		// data, with no proxy.
		HttpURLConnection server = (HttpURLConnection)network.openConnection(
				new URL(secure ? "https" : "http", ip, port, path), Proxy.NO_PROXY);
		try {
			// Scheduled sends wait longer, 4.5 s to connect and 15 s to read, against 2.2 s and
			// 3.5 s for interactive calls.
			server.setConnectTimeout(wait ? 4500 : 2200); server.setReadTimeout(wait ? 15000 : 3500);
			// With redirects off, a 3xx reply fails below as "HTTP 3xx" instead of being followed.
			server.setInstanceFollowRedirects(false); server.setUseCaches(false);
			server.setRequestMethod("POST");
			server.setRequestProperty("Content-Type", "application/ipp");
			server.setRequestProperty("Accept", "application/ipp");
			server.setRequestProperty("Connection", "close");
			// The fixed length comes from the buffered request, so the body streams with an exact
			// Content-Length.
			server.setDoOutput(true); server.setFixedLengthStreamingMode(request.bytes.size());
			try(OutputStream out = server.getOutputStream()) { request.bytes.writeTo(out); }
			int code = server.getResponseCode();
			if(code != 200) throw new IOException("HTTP " + code);
			try(InputStream responseStream = server.getInputStream()) {
				// Reads at most 512 KiB, and parsing is checked against this request's id.
				return Ipp.parse(Ipp.bounded(responseStream, 512 * 1024), request.id, wait);
			}
		} finally { server.disconnect(); }
	}
	/**
	 * Sends a request with wait false, so it uses the short timeouts.
	 */
	Ipp query(Context context) throws IOException { return send(context, new Ipp.Request(uri(), false), false); }
	Printer read(Context context) throws IOException {
		Ipp response = query(context);
		// The uid is kept only when the reply identifies the device; otherwise it is empty, which
		// later blocks scheduling.
		return new Printer(ip, port, path, secure, response.model(), response.identified()
				? response.uid() : "", response.state());
	}
	/**
	 * Tries the caller's path first, with a leading slash added, then four common paths.
	 * LinkedHashSet keeps that order and drops a repeated path. ConnectException or SSLException
	 * stops the probe, since another path on the same host, port and TLS setting cannot help.
	 * Otherwise the last error is thrown.
	 */
	static Printer find(Context context, String ip, int port, String first, boolean tls) throws IOException {
		// Checks the network first, so a phone on the wrong network fails before any probe.
		lan(context, ip);
		Set<String> paths = new LinkedHashSet<>();
		if(!first.isEmpty()) paths.add(first.startsWith("/") ? first : "/" + first);
		paths.addAll(Arrays.asList("/ipp/print", "/ipp/printer", "/ipp", "/"));
		IOException last = null;
		for(String p : paths) {
			try { return new Printer(ip, port, p, tls, "", "", "").read(context); }
			catch(IOException e) { last = e; if(e instanceof ConnectException || e instanceof SSLException) throw e; }
		}
		throw last;
	}
	String print(Context context, int pattern, boolean high, int copies, boolean wait) throws Exception {
		Ipp rediscovered = query(context);
		// The model must match. A stored uid must match, and scheduled jobs need a stored uid. So
		// a job saved without a uid can only print immediately.
		if(!model.equals(rediscovered.model()) || (!uid.isEmpty() && !uid.equals(rediscovered.uid()))
				|| (wait && uid.isEmpty()))
			throw new IOException("다른 장비이거나 식별 불가 · 다시 검색하세요.");
		Ipp.Mode mode = rediscovered.mode(high, pattern);
		Ipp.Request request = new Ipp.Request(uri(), true);
		request.job(mode, high, pattern, copies);
		// Any IOException here may come after the printer queued the job. It is wrapped and never
		// resent, so no duplicate prints occur.
		try {
			Ipp response = send(context, request, true);
			String id = response.get("job-id");
			// Status 0 reads as plain acceptance; any other status reads as accepted with options
			// to check. The job id is appended when the reply has one.
			return (response.status == 0 ? "프린터 접수" : "접수 · 옵션 확인 필요") + (id.isEmpty() ? "" : " #" + id)
					+ " · " + (mode.urf ? "URF" : "PWG") + " · 실제 출력 확인 필요";
		} catch(IOException ambiguous) {
			throw new IOException("전송 결과 확인 필요 · 중복 방지로 재전송 안 함 · " + message(ambiguous));
		}
	}
	/**
	 * Maps common network failures to short messages. A plain IOException (the exact class, not a
	 * subclass) with a message under 120 characters passes through unchanged, which is how this
	 * class's own messages reach reports. Anything else shows its class name.
	 */
	static String message(Throwable e) {
		if(e instanceof SSLException) return "보안 연결 또는 인증서 확인 실패";
		if(e instanceof SocketTimeoutException) return "응답 시간 초과";
		if(e instanceof ConnectException) return "연결되지 않음";
		if(e instanceof UnknownHostException) return "네트워크 주소 확인 실패";
		String text = e.getMessage();
		if(e.getClass() == IOException.class && text != null && text.length() < 120) return text;
		return "연결 또는 설정 확인 · " + e.getClass().getSimpleName();
	}
}
