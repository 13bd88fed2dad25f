/*
 * Returns one-element iterators of coroutine service implementations, built directly, and turns
 * any construction failure into a ServiceConfigurationError.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;
import kotlinx.coroutines.internal.MainDispatcherFactory;

// Supplies fixed service implementations in place of ServiceLoader lookups.
public final class CoroutineServiceLoader {
	public static Iterator loadMainDispatcherFactories() {
		try {
			// Arrays.asList gives a fixed-size list, so calling remove on this iterator throws
			// UnsupportedOperationException.
			return Arrays.asList(new MainDispatcherFactory[] { new kotlinx.coroutines.android.AndroidDispatcherFactory() }).iterator();
		} catch (Throwable e) {
			// Catching Throwable wraps Errors as well as exceptions and keeps the original as the
			// cause.
			throw new ServiceConfigurationError(e.getMessage(), e);
		}
	}

	public static Iterator loadExceptionHandlers() {
		try {
			// Follows the same pattern as the dispatcher factories, yielding just this
			// pre-handler.
			return Arrays.asList(new CoroutineExceptionHandler[] { new AndroidExceptionPreHandler() }).iterator();
		} catch (Throwable e) {
			throw new ServiceConfigurationError(e.getMessage(), e);
		}
	}
}
