/*
 * Stand-in for the network between the phone and Qiniu: what the Qiniu SDK (7.0.9) needs to reach the
 * backend's Qiniu part (QiniuUpload).
 * - The phone's DNS server (the one its network names in net.dns1), on UDP port 53 of this machine: the
 *   JVM finds the app's hosts through the hosts file (build/hosts), but the SDK asks DNS servers itself
 *   (happy-dns), and wants its upload hosts to be aliases (CNAME). A name of the hosts file is answered
 *   as an alias of "localhost" with its address, Qiniu's upload hosts with UPLOAD_IP; anything else is
 *   NXDOMAIN. Tests point the phone at it with net.dns1 = 127.0.0.1 (AppRun.phoneNetwork).
 * - Qiniu's upload hosts, on UPLOAD_IP port 80: the SDK reads the X-Reqid header case-sensitively, and
 *   the JDK's HttpServer sends header names lower-cased after their first letter, so these requests get
 *   a plain HTTP/1.1 server that writes header names as given and hands them to the same routes.
 * - happy-dns learns the phone's own address by connecting a UDP socket to a public DNS server; Android
 *   does not fail that connect when there is no route, the JDK's default datagram socket throws, so the
 *   JDK's older datagram socket (which behaves as Android's) is chosen here.
 */
package backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class QiniuNetwork implements Area {

	/** The address Qiniu's upload hosts have here (on the loopback network). */
	static final String UPLOAD_IP = "127.0.0.2";

	@Override
	public void register(Routes routes, State state) {
		System.setProperty("jdk.net.usePlainDatagramSocketImpl", "true");
		Map<String, byte[]> hosts = hosts();
		try {
			byte[] upload = InetAddress.getByName(UPLOAD_IP).getAddress();
			for (String h : QiniuUpload.HOSTS) {
				hosts.put(h, upload);
			}
			DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 53));
			daemon("backend-dns", () -> serve(socket, hosts));
			ServerSocket server = new ServerSocket(80, 64, InetAddress.getByName(UPLOAD_IP));
			daemon("backend-qiniu", () -> accept(server, routes, state));
		} catch (IOException e) {
			System.out.println("[backend] no DNS on port 53 or Qiniu host on " + UPLOAD_IP + ": " + e.getMessage());
		}
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	// ------------------------------------------------------------------ Qiniu's upload hosts

	private static void accept(ServerSocket server, Routes routes, State state) {
		while (true) {
			try {
				Socket s = server.accept();
				daemon("backend-qiniu-conn", () -> exchange(s, routes, state));
			} catch (IOException e) {
				System.out.println("[backend] Qiniu host: " + e);
				return;
			}
		}
	}

	/** Answers the requests of one connection (keep-alive) through the path routes. */
	private static void exchange(Socket s, Routes routes, State state) {
		try (Socket socket = s) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				String line = line(in);
				if (line == null || line.isEmpty()) {
					return;
				}
				String[] start = line.split(" ");
				Map<String, String> headers = new LinkedHashMap<>();
				for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
					int colon = h.indexOf(':');
					if (colon > 0) {
						headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
					}
				}
				String host = "";
				for (Map.Entry<String, String> e : headers.entrySet()) {
					if (e.getKey().equalsIgnoreCase("Host")) {
						host = e.getValue().replaceAll(":.*", "").toLowerCase(Locale.ROOT);
					}
				}
				Request req = new Request(start[0], host, start[1], false, headers, body(in, headers));
				Reply reply;
				synchronized (state) {
					reply = routes.dispatchPath(req);
				}
				if (reply == null) {
					reply = Reply.error(404, 404, "没有这个接口: " + req.path);
				}
				System.out.println("[backend] " + start[0] + " http://" + host + start[1] + " -> " + reply.status);
				StringBuilder h = new StringBuilder("HTTP/1.1 " + reply.status + " " + (reply.status == 200 ? "OK" : "Error")
						+ "\r\nContent-Type: " + reply.contentType + "\r\nContent-Length: " + reply.body.length + "\r\n");
				for (Map.Entry<String, String> e : reply.headers.entrySet()) {
					h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
				}
				out.write(h.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
				out.write(reply.body);
				out.flush();
			}
		} catch (Exception e) {
			System.out.println("[backend] Qiniu host: " + e);
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				return b.size() == 0 ? null : b.toString("UTF-8");
			}
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString("UTF-8");
	}

	/** The body by Content-Length or chunked transfer coding. */
	private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
		String length = null;
		boolean chunked = false;
		for (Map.Entry<String, String> e : headers.entrySet()) {
			if (e.getKey().equalsIgnoreCase("Content-Length")) {
				length = e.getValue();
			} else if (e.getKey().equalsIgnoreCase("Transfer-Encoding")) {
				chunked = e.getValue().toLowerCase(Locale.ROOT).contains("chunked");
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (chunked) {
			for (int n = Integer.parseInt(line(in).split(";")[0].trim(), 16); n > 0;
					n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
				b.write(readN(in, n));
				line(in);
			}
			for (String t = line(in); t != null && !t.isEmpty(); t = line(in)) {
				// trailers
			}
		} else if (length != null) {
			b.write(readN(in, Integer.parseInt(length.trim())));
		}
		return b.toByteArray();
	}

	private static byte[] readN(InputStream in, int n) throws IOException {
		byte[] data = new byte[n];
		for (int off = 0; off < n; ) {
			int r = in.read(data, off, n - off);
			if (r < 0) {
				throw new IOException("body cut short");
			}
			off += r;
		}
		return data;
	}

	// ------------------------------------------------------------------ DNS

	/** Names and IPv4 addresses of the hosts file the JVM uses (jdk.net.hosts.file). */
	private static Map<String, byte[]> hosts() {
		Map<String, byte[]> hosts = new HashMap<>();
		String file = System.getProperty("jdk.net.hosts.file", "build/hosts");
		try {
			for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
				String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
				if (f.length >= 2 && f[0].matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
					byte[] ip = InetAddress.getByName(f[0]).getAddress();
					for (int i = 1; i < f.length; i++) {
						hosts.put(f[i].toLowerCase(Locale.ROOT), ip);
					}
				}
			}
		} catch (IOException e) {
			System.out.println("[backend] DNS without hosts: " + e.getMessage());
		}
		return hosts;
	}

	private static void serve(DatagramSocket socket, Map<String, byte[]> hosts) {
		byte[] buf = new byte[512];
		while (true) {
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(in);
				byte[] out = answer(ByteBuffer.wrap(in.getData(), 0, in.getLength()), hosts);
				if (out != null) {
					socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
				}
			} catch (IOException | RuntimeException e) {
				System.out.println("[backend] DNS: " + e);
			}
		}
	}

	/** The answer to one query: its id and question, then a CNAME and an A record (TTL 10 min) or NXDOMAIN. */
	static byte[] answer(ByteBuffer q, Map<String, byte[]> hosts) {
		if (q.remaining() < 12) {
			return null;
		}
		int id = q.getShort(0) & 0xffff;
		q.position(12);
		StringBuilder name = new StringBuilder();
		for (int len = q.get() & 0xff; len > 0; len = q.get() & 0xff) {
			byte[] label = new byte[len];
			q.get(label);
			name.append(name.length() == 0 ? "" : ".").append(new String(label, StandardCharsets.US_ASCII));
		}
		int type = q.getShort() & 0xffff;
		q.getShort();
		int questionEnd = q.position();
		byte[] ip = type == 1 ? hosts.get(name.toString().toLowerCase(Locale.ROOT)) : null;
		boolean known = hosts.containsKey(name.toString().toLowerCase(Locale.ROOT));
		ByteBuffer out = ByteBuffer.allocate(questionEnd + 64);
		out.putShort((short) id);
		out.putShort((short) (known ? 0x8180 : 0x8183));
		out.putShort((short) 1).putShort((short) (ip == null ? 0 : 2)).putShort((short) 0).putShort((short) 0);
		out.put(q.array(), q.arrayOffset() + 12, questionEnd - 12);
		if (ip != null) {
			// The name is an alias (CNAME, as the SDK requires of its upload hosts) of this machine.
			out.putShort((short) 0xc00c).putShort((short) 5).putShort((short) 1).putInt(600);
			int canonical = out.position() + 2;
			out.putShort((short) 11).put((byte) 9).put("localhost".getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
			out.putShort((short) (0xc000 | canonical)).putShort((short) 1).putShort((short) 1).putInt(600);
			out.putShort((short) 4).put(ip);
		}
		byte[] bytes = new byte[out.position()];
		out.flip();
		out.get(bytes);
		return bytes;
	}
}
