/*
 * InvocationHandler for a dynamic proxy. Calls to methods named onTetheringStarted or
 * onTetheringFailed are ignored, and every other method goes to ProxyInvoker.invokeDefault. The
 * proxy returns null for every call, because the forwarded call's result is discarded.
 */
package app.util;

import core.proxy.ProxyInvoker;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class TetheringCallbackHandler implements InvocationHandler {
    public TetheringCallbackHandler(RestrictionPolicyUtil restrictionPolicyUtil) {
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        // Matching is by name only, so every overload with one of these names is ignored too.
        switch (methodName) {
            case "onTetheringStarted": return null;
            case "onTetheringFailed": return null;
        }
        ProxyInvoker.invokeDefault(proxy, method, args);
        return null;
    }
}
