/*
 * Stand-in for the app's backend: the dispatch table. A request with a "method" query parameter goes to
 * the handler registered under that name, whatever the host (the method names are unique across the app's
 * hosts), and its JSONObject is sent as envelope A. Any other request goes to the path handler with the
 * longest matching path prefix (optionally limited to some hosts and one HTTP verb).
 */
package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Routes {

	/** Answers one "?method=" call with an envelope A object (see Reply.ok / Reply.fail). */
	public interface MethodHandler {
		JSONObject handle(Request req) throws Exception;
	}

	/** Answers one path request; rest is the path after the registered prefix ("" or "/..."). */
	public interface PathHandler {
		Reply handle(Request req, String rest) throws Exception;
	}

	private static final class PathRoute {
		final Set<String> hosts;
		final String verb;
		final String prefix;
		final PathHandler handler;

		PathRoute(Set<String> hosts, String verb, String prefix, PathHandler handler) {
			this.hosts = hosts;
			this.verb = verb;
			this.prefix = prefix;
			this.handler = handler;
		}
	}

	private final Map<String, MethodHandler> methods = new HashMap<>();
	/** "?method=" calls answered with a page (e.g. getNews HTML) instead of envelope A. */
	private final Map<String, PathHandler> pageMethods = new HashMap<>();
	private final List<PathRoute> paths = new ArrayList<>();

	public void method(String name, MethodHandler handler) {
		if (methods.put(name, handler) != null) {
			throw new IllegalStateException("method registered twice: " + name);
		}
	}

	public void pageMethod(String name, PathHandler handler) {
		if (pageMethods.put(name, handler) != null || methods.containsKey(name)) {
			throw new IllegalStateException("method registered twice: " + name);
		}
	}

	PathHandler pageMethod(String name) {
		return pageMethods.get(name);
	}

	/** A path route on any host; verb null = any verb. */
	public void path(String verb, String prefix, PathHandler handler) {
		paths.add(new PathRoute(null, verb, prefix, handler));
	}

	/** A path route only on the given hosts. */
	public void path(String[] hosts, String verb, String prefix, PathHandler handler) {
		Set<String> set = new HashSet<>();
		for (String h : hosts) {
			set.add(h.toLowerCase(Locale.ROOT));
		}
		paths.add(new PathRoute(Collections.unmodifiableSet(set), verb, prefix, handler));
	}

	MethodHandler method(String name) {
		return methods.get(name);
	}

	Set<String> methodNames() {
		return Collections.unmodifiableSet(methods.keySet());
	}

	/** The best path route for the request, or null. Host-bound routes win over any-host ones. */
	Reply dispatchPath(Request req) throws Exception {
		PathRoute best = null;
		for (PathRoute r : paths) {
			if (r.verb != null && !r.verb.equals(req.verb)) {
				continue;
			}
			if (r.hosts != null && !r.hosts.contains(req.host)) {
				continue;
			}
			if (!matches(req.path, r.prefix)) {
				continue;
			}
			if (best == null || (r.hosts != null && best.hosts == null)
					|| ((r.hosts != null) == (best.hosts != null) && r.prefix.length() > best.prefix.length())) {
				best = r;
			}
		}
		if (best == null) {
			return null;
		}
		String rest = best.prefix.equals("/") ? req.path : req.path.substring(best.prefix.length());
		return best.handler.handle(req, rest);
	}

	private static boolean matches(String path, String prefix) {
		if (prefix.equals("/")) {
			return true;
		}
		return path.equals(prefix) || path.startsWith(prefix.endsWith("/") ? prefix : prefix + "/");
	}
}
