// Stand-in for the host platform: calls a remote business service of another module. The service
// "I<Name>" of cloud/app is the replacement class kd.<cloud>.<app>.mservice.<Name>Impl in stubs/.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String name = serviceName.matches("I[A-Z].*") ? serviceName.substring(1) : serviceName;
        String cls = "kd." + cloudId + "." + appId + ".mservice." + name + "Impl";
        try {
            Class<?> c = Class.forName(cls);
            for (Method m : c.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : c.getDeclaredConstructor().newInstance();
                    return (T) m.invoke(target, params);
                }
            }
            throw new IllegalArgumentException("service " + serviceName + " has no method " + methodName);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + cloudId + "/" + appId + "/" + serviceName + " here", e);
        }
    }
}
