/*
 * Keeps one Android Resources object, exposed as a public final field.
 */
package app.resources;

import android.content.res.Resources;

public class ResourceHolder implements ResourceSource {

	public final Resources resources;

	public ResourceHolder(final Resources resources) {
		// Null is rejected here, so the field is never null.
		if (resources == null) {
			throw new NullPointerException();
		}

		this.resources = resources;
	}
}
