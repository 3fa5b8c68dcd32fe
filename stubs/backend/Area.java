/*
 * Stand-in for the app's backend: one area of endpoints (accounts, friends, progress, ...). Each area
 * registers its handlers by method name (envelope A) or by path (envelope B, pages, uploads) and works on
 * the shared State. Backend.AREAS lists the areas that are served.
 */
package backend;

public interface Area {

	void register(Routes routes, State state);
}
