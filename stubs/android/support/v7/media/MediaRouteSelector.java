// Stand-in for mediarouter-v7's MediaRouteSelector, which no registry here serves: the control
// categories a MediaRouter callback asks for.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {

	private final List<String> controlCategories;

	private MediaRouteSelector(List<String> controlCategories) {
		this.controlCategories = controlCategories;
	}

	public static final class Builder {
		private final ArrayList<String> categories = new ArrayList<String>();

		public Builder addControlCategory(String category) {
			if (category == null) {
				throw new IllegalArgumentException("category must not be null");
			}
			if (!categories.contains(category)) {
				categories.add(category);
			}
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<String>(categories));
		}
	}
}
