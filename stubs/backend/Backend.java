/*
 * Stand-in for the app's backend: the one small server that answers everything the app calls on its
 * servers (appserver.example, api.example and the other *.example hosts) and on Qiniu's upload hosts,
 * which cannot be had here. The app is pointed at it by a hosts file handed to the JVM
 * (-Djdk.net.hosts.file=build/hosts maps every host name to 127.0.0.1), with this server on ports 80
 * and 443; the https port serves a throw-away certificate made by build/backend-cert.sh and trusted
 * through javax.net.ssl.trustStore.
 *
 * Dispatch (Routes): a request with a "method" query parameter is answered by that method's handler in
 * envelope A; a GET of a stored file is answered with the file; anything else by path (envelope B, pages,
 * Qiniu uploads). Areas (AccountArea, QiniuUpload, ...) register the handlers; all of them work on one
 * in-memory State seeded from stubs/backend/seed.json. Handlers run one at a time under the State lock.
 *
 * System properties: backend.seed (seed file), backend.keystore (PKCS12 key store, default
 * target/backend/keystore.p12), backend.keystore.password.
 */
package backend;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

	/** Set while a server runs in this JVM (in any class loader): "<httpPort>,<httpsPort>". */
	public static final String RUNNING_PROPERTY = "backend.running";
	public static final String KEYSTORE_PROPERTY = "backend.keystore";
	public static final String KEYSTORE_PASSWORD_PROPERTY = "backend.keystore.password";
	/** The password build/backend-cert.sh gives the throw-away key store. */
	static final String DEFAULT_KEYSTORE_PASSWORD = "backend-test";

	private static Backend instance;

	/** The served areas; each later area adds itself here. */
	private static List<Area> areas() {
		return Arrays.asList(new AccountArea(), new QiniuUpload(),
				new ProgressArea(),
				new ArticlesArea(), new NearbyAccountsArea(),
				new FriendsArea(),
				new HouseArea(),
				new QiniuNetwork(),
				new HomeArea(),
				new FriendCircleArea(),
				new ChatArea(),
				new MineArea());
	}

	public final int httpPort;
	public final int httpsPort;
	private final State state;
	private final Routes routes;
	private final HttpServer http;
	private final HttpsServer https;
	private final ExecutorService pool;

	private Backend(int httpPort, int httpsPort, State state, Routes routes, HttpServer http, HttpsServer https,
			ExecutorService pool) {
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		this.state = state;
		this.routes = routes;
		this.http = http;
		this.https = https;
		this.pool = pool;
	}

	/**
	 * Starts the server on the given ports (httpsPort <= 0: no https), once per JVM: a second call gives
	 * the running instance, and when another class loader already runs one (system property
	 * backend.running, or a port already taken) this gives a handle that serves nothing.
	 */
	public static synchronized Backend start(int httpPort, int httpsPort) {
		if (instance != null) {
			return instance;
		}
		if (System.getProperty(RUNNING_PROPERTY) != null) {
			instance = new Backend(httpPort, httpsPort, null, null, null, null, null);
			return instance;
		}
		State state = State.fromSeedFile();
		Routes routes = new Routes();
		for (Area area : areas()) {
			area.register(routes, state);
		}
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		HttpServer http = null;
		HttpsServer https = null;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try {
			http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 64);
			if (httpsPort > 0) {
				SSLContext tls = tlsContext();
				if (tls != null) {
					https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 64);
					https.setHttpsConfigurator(new HttpsConfigurator(tls));
				}
			}
		} catch (BindException e) {
			// Taken: another class loader (or process) already serves these ports.
			if (http != null) {
				http.stop(0);
			}
			pool.shutdownNow();
			System.out.println("[backend] port in use, taking it as already running: " + e.getMessage());
			instance = new Backend(httpPort, httpsPort, null, null, null, null, null);
			return instance;
		} catch (IOException e) {
			pool.shutdownNow();
			throw new IllegalStateException("backend could not start", e);
		}
		Backend b = new Backend(httpPort, https == null ? 0 : httpsPort, state, routes, http, https, pool);
		http.createContext("/", ex -> b.handle(ex, false));
		http.setExecutor(pool);
		http.start();
		if (https != null) {
			https.createContext("/", ex -> b.handle(ex, true));
			https.setExecutor(pool);
			https.start();
		}
		System.setProperty(RUNNING_PROPERTY, httpPort + "," + b.httpsPort);
		System.out.println("[backend] serving http on port " + httpPort
				+ (https != null ? ", https on port " + httpsPort : ", no https"));
		instance = b;
		return b;
	}

	/** Stops the servers this instance runs (a handle of another class loader's server stops nothing). */
	public synchronized void stop() {
		synchronized (Backend.class) {
			if (instance == this) {
				instance = null;
			}
		}
		if (http == null) {
			return;
		}
		http.stop(0);
		if (https != null) {
			https.stop(0);
		}
		pool.shutdownNow();
		System.clearProperty(RUNNING_PROPERTY);
	}

	/**
	 * The last SMS code issued to the phone (registration or password reset), or null. Works from any
	 * class loader of this JVM, since the codes are also kept as system properties.
	 */
	public static String lastCheckNum(String phone) {
		return System.getProperty(State.CHECK_NUM_PROPERTY + phone);
	}

	/** Runs the server until the process is stopped: ports from the arguments, else 80 and 443. */
	public static void main(String[] args) throws InterruptedException {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		Backend b = start(httpPort, httpsPort);
		if (b.http == null) {
			System.err.println("[backend] not started: the ports are taken (is it running already?)");
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
		new CountDownLatch(1).await();
	}

	private static SSLContext tlsContext() {
		Path path = Paths.get(System.getProperty(KEYSTORE_PROPERTY, "target/backend/keystore.p12"));
		if (!Files.isRegularFile(path)) {
			System.out.println("[backend] no key store at " + path.toAbsolutePath()
					+ " (run build/backend-cert.sh): https is not served");
			return null;
		}
		char[] password = System.getProperty(KEYSTORE_PASSWORD_PROPERTY, DEFAULT_KEYSTORE_PASSWORD).toCharArray();
		try (InputStream in = Files.newInputStream(path)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			return tls;
		} catch (Exception e) {
			throw new IllegalStateException("backend key store not usable: " + path.toAbsolutePath(), e);
		}
	}

	// ------------------------------------------------------------------ one exchange

	private void handle(HttpExchange ex, boolean secure) throws IOException {
		Reply reply;
		Request req = null;
		try {
			byte[] body = Request.readAll(ex.getRequestBody());
			Map<String, String> headers = new LinkedHashMap<>();
			for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
				if (!e.getValue().isEmpty()) {
					headers.put(e.getKey(), e.getValue().get(0));
				}
			}
			String host = headers.getOrDefault("Host", "");
			for (Map.Entry<String, String> e : headers.entrySet()) {
				if (e.getKey().equalsIgnoreCase("Host")) {
					host = e.getValue();
				}
			}
			host = stripPort(host).toLowerCase(Locale.ROOT);
			req = new Request(ex.getRequestMethod(), host, ex.getRequestURI().toString(), secure, headers, body);
			reply = dispatch(req);
		} catch (Exception e) {
			e.printStackTrace();
			boolean byMethod = req != null && req.queryHas("method");
			reply = byMethod ? Reply.json(500, Reply.fail("服务器错误: " + e))
					: Reply.error(500, 500, "服务器错误: " + e);
		}
		System.out.println("[backend] " + ex.getRequestMethod() + " " + (secure ? "https://" : "http://")
				+ (req == null ? "?" : req.host) + ex.getRequestURI() + " -> " + reply.status);
		ex.getResponseHeaders().set("Content-Type", reply.contentType);
		for (Map.Entry<String, String> h : reply.headers.entrySet()) {
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
		ex.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
		if (!head) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply.body);
			}
		}
		ex.close();
	}

	private Reply dispatch(Request req) throws Exception {
		String method = req.queryParam("method");
		if (method != null && routes.pageMethod(method) != null) {
			synchronized (state) {
				return routes.pageMethod(method).handle(req, "");
			}
		}
		if (method != null) {
			Routes.MethodHandler handler = routes.method(method);
			if (handler == null) {
				return Reply.json(200, Reply.fail("未知的接口: " + method));
			}
			JSONObject answer;
			synchronized (state) {
				answer = handler.handle(req);
			}
			return Reply.json(200, answer);
		}
		if (req.verb.equals("GET") || req.verb.equals("HEAD")) {
			State.StoredFile file;
			synchronized (state) {
				file = state.file(req.path);
			}
			if (file != null) {
				return new Reply(200, file.contentType, file.data);
			}
		}
		Reply reply;
		synchronized (state) {
			reply = routes.dispatchPath(req);
		}
		return reply != null ? reply : Reply.error(404, 404, "没有这个接口: " + req.path);
	}

	private static String stripPort(String host) {
		if (host.startsWith("[")) {
			int end = host.indexOf(']');
			return end > 0 ? host.substring(1, end) : host;
		}
		int colon = host.indexOf(':');
		return colon >= 0 ? host.substring(0, colon) : host;
	}
}
