// Stand-in for mediarouter-v7's MediaRouter, which no registry here serves, as the discovery side of
// a plain cast receiver stand-in: no network scan finds devices; a test or the start adds a route
// with addRoute (a stand-in member), callbacks hear of it, and selecting it tells them too (the
// companion library's VideoCastManager stand-in then connects); removeRoute (a stand-in member)
// takes it away again (and disconnects from it).
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaRouter {

	public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

	private static MediaRouter instance;

	private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
	private final CopyOnWriteArrayList<RouteInfo> routes = new CopyOnWriteArrayList<RouteInfo>();
	private RouteInfo selectedRoute;

	private MediaRouter() {
	}

	/** One router for the process, as the real one is. */
	public static synchronized MediaRouter getInstance(Context context) {
		if (instance == null) {
			instance = new MediaRouter();
		}
		return instance;
	}

	/**
	 * Selector and flags are ignored here; the real router uses them to pick which routes to
	 * discover.
	 */
	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(Callback callback) {
		callbacks.remove(callback);
	}

	/** Stand-in member: a cast device appears on the network. */
	public RouteInfo addRoute(String id) {
		RouteInfo route = new RouteInfo(id);
		routes.add(route);
		for (Callback callback : callbacks) {
			callback.onRouteAdded(this, route);
		}
		return route;
	}

	/** Stand-in member: the cast device leaves the network; if it was selected, nothing is. */
	public void removeRoute(RouteInfo route) {
		routes.remove(route);
		if (selectedRoute == route) {
			selectedRoute = null;
		}
		for (Callback callback : callbacks) {
			callback.onRouteRemoved(this, route);
		}
	}

	/** Stand-in member: the routes added so far. */
	public List<RouteInfo> getRoutes() {
		return new ArrayList<RouteInfo>(routes);
	}

	/**
	 * Null is accepted here, while the real router throws.
	 */
	public void selectRoute(RouteInfo route) {
		selectedRoute = route;
		for (Callback callback : callbacks) {
			callback.onRouteSelected(this, route);
		}
	}

	public RouteInfo getSelectedRoute() {
		return selectedRoute;
	}

	public static class RouteInfo {
		private final String id;

		RouteInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static abstract class Callback {
		public void onRouteAdded(MediaRouter router, RouteInfo route) {
		}

		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
		}
	}
}
