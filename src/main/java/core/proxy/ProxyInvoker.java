package core.proxy;

import com.android.dx.stock.ProxyBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Builds a runtime subclass of a (possibly hidden or abstract) class whose calls go to listener,
 * using dexmaker's ProxyBuilder. The generated dex is written to dexCacheDir.
 */
public class ProxyInvoker<T> {

    public final Class<T> baseClass;
    public File dexCacheDir;
    public InvocationHandler listener;

    public ProxyInvoker(Class<T> baseClass) {
        this.baseClass = baseClass;
    }

    public T build() throws IOException {
        ProxyBuilder<T> builder = ProxyBuilder.forClass(baseClass).handler(listener);
        if (dexCacheDir != null) {
            builder.dexCache(dexCacheDir);
        }
        try {
            return builder.build();
        } catch (LinkageError | AssertionError e) {
            // The generated dex could not be loaded (no dex runtime, e.g. on a JVM host; dexmaker reports the
            // missing class as an AssertionError).
            throw new IOException("proxy class could not be loaded", e);
        }
    }

    /**
     * Runs the base class implementation of method on a proxy built here.
     */
    public static Object invokeDefault(Object proxy, Method method, Object[] args) throws Throwable {
        return ProxyBuilder.callSuper(proxy, method, args);
    }
}
