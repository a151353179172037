/*
 * Stand-in for the platform: calls a business service of an application by name. The service is
 * a class of this program: the system property "dispatch.<serviceName>" may give its class name;
 * otherwise it is looked for as kd.<app>.<module>.service.<serviceName>, then
 * kd.<app>.<module>.business.service.<serviceName>. The method of that name taking as many
 * arguments is called, on a new instance unless it is static.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class DispatchServiceHelper {
    public static Object invokeBizService(String app, String module, String serviceName, String methodName, Object... args) {
        Class<?> service = findService(app, module, serviceName);
        for (Method m : service.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : service.getDeclaredConstructor().newInstance();
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " with " + args.length + " arguments in " + service.getName());
    }

    private static Class<?> findService(String app, String module, String serviceName) {
        String named = System.getProperty("dispatch." + serviceName);
        String[] candidates = named != null ? new String[] {named}
                : new String[] {"kd." + app + "." + module + ".service." + serviceName, "kd." + app + "." + module + ".business.service." + serviceName};
        for (String name : candidates) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try the next place
            }
        }
        throw new IllegalArgumentException("No service " + serviceName + " of " + app + "." + module);
    }
}
