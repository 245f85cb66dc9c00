/*
 * Serves a request by reflection on a service object. It finds a public method whose ApiMethod
 * annotation names the requested API, then hands the receiver, method, arguments and chain to
 * MethodInvoker. Static methods get a null receiver. Lookup and invocation failures are reported
 * through the callback as ApiResult errors.
 */
package app.channel2;

import annotation2.ApiMethod;
import invoke2.ApiInterface;
import invoke2.ResultCallback;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import service2.ApiService;

public class ReflectInvoker implements ApiInterface {

    private Class<?> targetClass;
    private final Object target;

    public ReflectInvoker(ApiService object) {
        this.targetClass = object.getClass();
        target = object;
    }

    // 优先返回参数个数与实参一致的注解方法，否则返回参数最多的那个
    protected static Method findAnnotatedMethod(Class<?> targetCls, String name, TypedValue2[] args) {
        if (targetCls == null) {
            return null;
        }

        // getMethods returns public methods only, inherited ones included, so an annotated
        // non-public method is never matched.
        Method[] method = targetCls.getMethods();
        if (method == null || method.length == 0) {
            return null;
        }

        Method target = null;

        // A null argument array counts as zero arguments.
        int argLen = args != null ? args.length : 0;
        int maxParamCount = 0;
        Class<?>[] params;
        for (Method mt : method) {
            ApiMethod anno = mt.getAnnotation(ApiMethod.class);
            if (anno == null) {
                continue;
            }
            String methodName = anno.methodName();
            if (!methodName.equals(name)) {
                continue;
            }
            params = mt.getParameterTypes();
            // An exact parameter-count match wins at once. Otherwise the candidate with the most
            // parameters is kept, with ties going to the later one. For example, with 2 args and
            // candidates taking 1 and 3 parameters, the 3-parameter one is chosen.
            if (params.length == argLen) {
                target = mt;
                break;
            } else if (params.length >= maxParamCount) {
                maxParamCount = params.length;
                target = mt;
            }
        }

        return target;
    }

    @Override
    public void invoke(ApiRequest request, PathChain chain, ResultCallback cb) throws InvokeFailure {
        // The request's API name is what gets compared with the annotation's methodName.
        String methodName = request.getApiName();
        TypedValue2[] args = request.getParameters();

        if (targetClass == null && cb != null) {
            cb.onResult(ApiResult.serviceClassNotFound(request.getApiMethod()));
        }
        Method method = findAnnotatedMethod(targetClass, methodName, args);
        if (method == null) {
            if (cb != null) {
                cb.onResult(ApiResult.methodNotFound(targetClass.getName(), methodName));
            }
            return;
        }

        MethodInvoker invoker;

        int mod = method.getModifiers();
        if (Modifier.isStatic(mod)) {
            invoker = new MethodInvoker(null, method, args, chain);
        } else {
            invoker = new MethodInvoker(target, method, args, chain);
        }
        try {
            invoker.invoke(cb);
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            e.printStackTrace();
            if (cb != null) {
                cb.onResult(ApiResult.invokeTargetError(methodName, args));
            }
        }
    }
}
