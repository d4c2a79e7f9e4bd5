// Part of the Oracle stand-in in stubs/: common base of the java.lang.reflect.Proxy handlers
// that give Oracle's JDBC interfaces the few members RentaTra calls, backed by H2.
package orastandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

abstract class Handler implements InvocationHandler {
    /** Returned by call() for members the stand-in does not give. */
    static final Object UNSUPPORTED = new Object();
    static final boolean TRACE = Boolean.getBoolean("orastandin.trace");

    /** The H2 object behind the proxy (may be null). */
    final Object target;
    Object proxy;

    Handler(Object target) {
        this.target = target;
    }

    /** Makes the proxy for this handler, implementing the given interface. */
    @SuppressWarnings("unchecked")
    <T> T proxyFor(Class<T> iface) {
        proxy = Proxy.newProxyInstance(Handler.class.getClassLoader(), new Class<?>[] {iface}, this);
        return (T) proxy;
    }

    /**
     * Answers a call; sig is the method name and parameter types, e.g. "getString(int)".
     * Returns UNSUPPORTED for members the stand-in does not give.
     */
    abstract Object call(String sig, Object[] args) throws Exception;

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        String name = m.getName();
        int n = args == null ? 0 : args.length;
        if (name.equals("equals") && n == 1 && m.getParameterTypes()[0] == Object.class) {
            return proxy == args[0];
        }
        if (name.equals("hashCode") && n == 0) {
            return System.identityHashCode(proxy);
        }
        if (name.equals("toString") && n == 0) {
            return "orastandin." + getClass().getSimpleName() + "@"
                    + Integer.toHexString(System.identityHashCode(proxy)) + "[" + target + "]";
        }
        if ((name.equals("unwrap") || name.equals("isWrapperFor")) && n == 1 && args[0] instanceof Class) {
            Class<?> c = (Class<?>) args[0];
            Object found = c.isInstance(proxy) ? proxy : c.isInstance(target) ? target : null;
            if (name.equals("isWrapperFor")) {
                return found != null;
            }
            if (found == null) {
                throw new SQLException("orastandin: not a wrapper for " + c.getName());
            }
            return found;
        }
        String sig = signature(m);
        if (TRACE) {
            System.err.println("orastandin: " + m.getDeclaringClass().getSimpleName() + "." + sig);
        }
        Object r = call(sig, args);
        if (r == UNSUPPORTED) {
            String what = "orastandin: " + m.getDeclaringClass().getName() + "." + sig + " is not supported";
            for (Class<?> ex : m.getExceptionTypes()) {
                if (ex.isAssignableFrom(SQLFeatureNotSupportedException.class)) {
                    throw new SQLFeatureNotSupportedException(what);
                }
            }
            throw new UnsupportedOperationException(what);
        }
        return r;
    }

    private static String signature(Method m) {
        StringBuilder sb = new StringBuilder(m.getName()).append('(');
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            sb.append(i > 0 ? "," : "").append(types[i].getSimpleName());
        }
        return sb.append(')').toString();
    }
}
