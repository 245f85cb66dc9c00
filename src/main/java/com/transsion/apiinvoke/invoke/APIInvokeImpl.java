/*
 * Calls one method on a target with arguments held as TypeValuePair entries, shaped by its
 * signature. A first parameter of type InvokeChain receives the responder and a last parameter of
 * type ApiCallback receives the caller's callback; the other positions are filled in order from
 * params by ArgumentResolver, which casts, parses Strings into numbers or gathers trailing values
 * into an array. invokeAsync handles all four shapes and, for a method without a callback
 * parameter, hands its return value to the callback; invoke tests only for the responder and
 * returns the value. Seven parameters is the most any shape accepts.
 */
package com.transsion.apiinvoke.invoke;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import com.transsion.apiinvoke.invoke.api.ApiCallback;

public class APIInvokeImpl {
    
    /**
     * Receives the call; Method.invoke ignores it for a static method.
     */
    private final Object target;
    private final Method method;
    /**
     * Values for the parameters that the responder and callback do not fill, in call order.
     */
    private final TypeValuePair[] params;
    /**
     * Comes from the constructor, not params; passed as the first argument only when the method's
     * first parameter is an InvokeChain.
     */
    private final InvokeChain responder;

    /**
     * Pairs parameter types with incoming values by position; each invoke helper gives it only the
     * types that params fills, so types[i] and args[i] describe the same argument.
     */
    private static class ArgumentResolver{
        private final Class<?>[] types;
        private final TypeValuePair[] args;
        private final boolean trailingCallback;

        /**
         * Fits one value to paramType: null and matching values pass through, any value becomes
         * its toString for a String parameter, and a String is parsed for boxed or primitive Long,
         * Integer, Short, Double or Byte, so "42" for an int becomes Integer 42. Other targets get
         * the value as it is, and an unparsable String throws NumberFormatException.
         */
        private Object coerce(Class<?> paramType, Object value) throws NumberFormatException {
            if (value == null) {
                return null;
            }
            // Class.isInstance is false for primitive classes, so an Integer for an int parameter
            // falls through to the final return unchanged and Method.invoke unboxes it.
            if (paramType.isInstance(value)) {
                return value;
            }
            if (paramType.equals(String.class)) {
                return value.toString();
            }
            if (value instanceof String) {
                if (paramType.equals(Long.class) || paramType.equals(long.class)) {
                    return Long.valueOf((String)value);
                }
                if (paramType.equals(Integer.class) || paramType.equals(int.class)) {
                    return Integer.valueOf((String)value);
                }
                if (paramType.equals(Short.class) || paramType.equals(short.class)) {
                    return Short.valueOf((String)value);
                }
                if (paramType.equals(Double.class) || paramType.equals(double.class)) {
                    return Double.valueOf((String)value);
                }
                if (paramType.equals(Byte.class) || paramType.equals(byte.class)) {
                    return Byte.valueOf((String)value);
                }
                return value;
            }

            return value;
        }

        /**
         * Builds the argument for one position: absent or null input gives null, a value whose
         * declared type equals the parameter type is coerced, element by element for arrays, an
         * assignable value is cast, the last array parameter gathers every remaining value, and
         * anything else is coerced. A null reaching a primitive parameter makes Method.invoke
         * throw IllegalArgumentException.
         */
        protected Object resolveArg(int index){
            /* A call with too few parameters. */
            if (index >= args.length) {
                return null;
            }
            /* same null argument for null arg. */
            if (args[index] == null || args[index].getValue() == null) {
                return null;
            }
            Class<?> paramType = types[index];
            Object value = args[index].getValue();
            // Compares the type the pair declares, not the runtime class of its value.
            if(paramType.equals(args[index].getValueType())) {
                /* exact parameter type. */
                if (paramType.isArray()) {
                    // coerce each element to the component type.
                    Class<?> type = paramType.getComponentType();
                    int size = Array.getLength(args[index].getValue());
                    // A fresh array of the declared component type, filled with coerced elements
                    // instead of passing the incoming array on.
                    Object array = Array.newInstance(type, size);
                    if (size == 0) {
                        return array;
                    }
                    for (int i = 0; i < size; i++) {
                        Array.set(array, i, coerce(type, Array.get(value, i)));
                    }
                    return array;
                } else {
                    /* exact type, not an array. */
                    return coerce(paramType, value);
                }

            } else if(paramType.isInstance(value)) {
                /* assignable type. */
                return paramType.cast(value);

            } else {
                /* coercive or array */
                if (index == types.length - 1 && paramType.isArray()) {
                    // For a method (String, String[]) with params "a", "b", "c", index 1 gets the
                    // two-element array "b", "c"; the values are stored uncoerced, and Array.set
                    // throws IllegalArgumentException for any that do not fit the component type.
                    Class<?> type = paramType.getComponentType();
                    Object array = Array.newInstance(type, args.length - index);
                    // If we get here, we have trailing parameters. Wrap them
                    // into the array.
                    for (int i = index; i < args.length; i++) {
                        Array.set(array, i - index, args[i].getValue());
                    }
                    return array;
                } else {
                    try {
                        Object value1 = args[index].getValue();
                        // An array value for a non-array parameter is indexed at this parameter's
                        // own position: at index 1 with {"7", "8"}, an int parameter gets Integer
                        // 8.
                        if (value1.getClass().isArray()) {
                            /* Must be array , arguments not matched */
                            return coerce(paramType, Array.get(value1, index));
                        } else {
                            return coerce(paramType, value1);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        // The unparsed value goes on as it is, and Method.invoke rejects it with
                        // IllegalArgumentException if it does not fit the parameter.
                        return value ;
                    }
                }
            }
        }
        private ArgumentResolver(Class<?>[] types, TypeValuePair[] args) {
            this.types = types;
            this.args = args;
            trailingCallback = endsWithCallback(types);
        }
    }

    /**
     * the filter to determine the Object is 'ApiCallback'
     */
    private static boolean endsWithCallback(Class<?>[] typeArray) {
        if (typeArray.length == 0) {
            return false;
        }
        // the last parameter.
        Class<?> cls = typeArray[typeArray.length - 1];

        // The name check also matches an ApiCallback loaded by another class loader, where
        // isAssignableFrom would return false.
        if ( ApiCallback.class.getName().equals(cls.getName())
                || ApiCallback.class.isAssignableFrom(cls) ) {
            return true;
        }

        return false;
    }


    /**
     * the filter to determine the Object is 'InvokeChain'
     */
    private static boolean startsWithResponder(Class<?>[] typeArray) {
        if (typeArray.length == 0) {
            return false;
        }
        // the first parameter.
        Class<?> cls = typeArray[0];

        // Same name-or-assignable test as endsWithCallback, applied to the first parameter.
        if ( InvokeChain.class.getName().equals(cls.getName())
        		|| InvokeChain.class.isAssignableFrom(cls) ) {
            return true;
        }

        return false;
    }

    /**
     * Resolves all parameters but the last from params and appends the callback: (String, int,
     * ApiCallback) is called with resolveArg(0), resolveArg(1) and the callback. The resolver sees
     * the full type list, so resolveArg(i) matches parameter i.
     */
    private final Object invokeWithCallback(Object target, Method method,
            Class<?>[] parmterTypes, ApiCallback callback) throws IllegalAccessException, InvocationTargetException {

        ArgumentResolver resolver = new ArgumentResolver(parmterTypes, params);

        // Cases count every parameter, callback included, so seven parameters take six resolved
        // values; more than seven throw IllegalAccessException. The other helpers switch the same
        // way.
        switch (parmterTypes.length) {
            case 0:
            case 1:
                // just the callback.
                return method.invoke(target, callback);
            case 2:
                return method.invoke(target, resolver.resolveArg(0), callback);
            case 3:
                return method.invoke(target, resolver.resolveArg(0), resolver.resolveArg(1),
                        callback);
            case 4:
                return method.invoke(target, resolver.resolveArg(0), resolver.resolveArg(1),
                		resolver.resolveArg(2), callback);
            case 5:
                return method.invoke(target, resolver.resolveArg(0), resolver.resolveArg(1),
                		resolver.resolveArg(2), resolver.resolveArg(3), callback);
            case 6:
                return method.invoke(target, resolver.resolveArg(0), resolver.resolveArg(1),
                		resolver.resolveArg(2), resolver.resolveArg(3), resolver.resolveArg(4),
                        callback);
            case 7:
                return method.invoke(target, resolver.resolveArg(0), resolver.resolveArg(1),
                		resolver.resolveArg(2), resolver.resolveArg(3), resolver.resolveArg(4),
                		resolver.resolveArg(5), callback);
            default:
                throw new IllegalAccessException("parameter size more then " + 6+" ");
        }

    }

    private final Object invokeWithResponder(Object target, Method method,
            Class<?>[] parmterTypes, InvokeChain responder)
    		throws IllegalAccessException, InvocationTargetException {

        // The first type is dropped so resolver position 0 is the method's second parameter: for
        // (InvokeChain, String, long), resolveArg(0) pairs String with params[0] and resolveArg(1)
        // pairs long with params[1].
        ArgumentResolver resolver = new ArgumentResolver(
                Arrays.copyOfRange(parmterTypes, 1, parmterTypes.length), params);

        switch (parmterTypes.length) {
            case 0:
            case 1:
                // just the responder.
                return method.invoke(target, responder);
            case 2:
                return method.invoke(target, responder, resolver.resolveArg(0));
            case 3:
                return method.invoke(target, responder, resolver.resolveArg(0), resolver.resolveArg(1));
            case 4:
                return method.invoke(target, responder, resolver.resolveArg(0), resolver.resolveArg(1),
                		resolver.resolveArg(2));
            case 5:
                return method.invoke(target, responder, resolver.resolveArg(0), resolver.resolveArg(1),
                		resolver.resolveArg(2), resolver.resolveArg(3));
            case 6:
                return method.invoke(target, responder, resolver.resolveArg(0), resolver.resolveArg(1),
                		resolver.resolveArg(2), resolver.resolveArg(3), resolver.resolveArg(4));
            case 7:
                return method.invoke(target, responder, resolver.resolveArg(0), resolver.resolveArg(1),
                		resolver.resolveArg(2), resolver.resolveArg(3), resolver.resolveArg(4),
                		resolver.resolveArg(5));
            default:
                throw new IllegalAccessException("parameter size more then " + 6+" ");
        }

    }

    private Object invokeWithResponderAndCallback(Object target, Method method,
            Class<?>[] parmterTypes, InvokeChain responder, ApiCallback callback) throws IllegalAccessException, InvocationTargetException {

    	// First and last types are dropped so positions match params; Math.max keeps the range end
    	// at least 1, so a one-parameter method gives copyOfRange an empty span instead of an end
    	// below its start, which it would throw on.
    	ArgumentResolver resolver = new ArgumentResolver(
    	        Arrays.copyOfRange(parmterTypes, 1, Math.max(1, parmterTypes.length - 1)), params);

        // (InvokeChain, String, long, ApiCallback) takes case 4: responder, resolveArg(0) as
        // String, resolveArg(1) as long, callback.
        switch (parmterTypes.length) {
            case 0:
            case 1:
            case 2:
                // just the responder and the callback.
                return method.invoke(target, responder, callback);
            case 3:
                return method.invoke(target, responder, resolver.resolveArg(0), callback);
            case 4:
                return method.invoke(target, responder, resolver.resolveArg(0), resolver.resolveArg(1),
                		callback);
            case 5:
                return method.invoke(target, responder, resolver.resolveArg(0), resolver.resolveArg(1),
                		resolver.resolveArg(2), callback);
            case 6:
                return method.invoke(target, responder, resolver.resolveArg(0), resolver.resolveArg(1),
                		resolver.resolveArg(2), resolver.resolveArg(3), callback);
            case 7:
                return method.invoke(target, responder, resolver.resolveArg(0), resolver.resolveArg(1),
                		resolver.resolveArg(2), resolver.resolveArg(3), resolver.resolveArg(4),
                        callback);
            default:
                throw new IllegalAccessException("parameter size more then " + 6+" ");
        }

    }

    private final Object invokeSimple(Object target, Method method,
            Class<?>[] parmterTypes) throws IllegalAccessException, InvocationTargetException  {


        // Every parameter comes from params in order; extra params entries are ignored unless the
        // last parameter is an array that gathers them, and missing ones resolve to null.
        ArgumentResolver resolver = new ArgumentResolver(parmterTypes, params);

        switch (parmterTypes.length) {
        case 0:
            // no arguments.
            return method.invoke(target);
        case 1:
            return method.invoke(target, resolver.resolveArg(0));
        case 2:
            return method.invoke(target, resolver.resolveArg(0), resolver.resolveArg(1));
        case 3:
            return method.invoke(target, resolver.resolveArg(0), resolver.resolveArg(1), resolver.resolveArg(2));
        case 4:
            return method.invoke(target, resolver.resolveArg(0), resolver.resolveArg(1), resolver.resolveArg(2),
            		resolver.resolveArg(3));
        case 5:
            return method.invoke(target, resolver.resolveArg(0), resolver.resolveArg(1), resolver.resolveArg(2),
            		resolver.resolveArg(3), resolver.resolveArg(4));
        case 6:
            return method.invoke(target, resolver.resolveArg(0), resolver.resolveArg(1), resolver.resolveArg(2),
            		resolver.resolveArg(3), resolver.resolveArg(4), resolver.resolveArg(5));
        case 7:
            return method.invoke(target, resolver.resolveArg(0), resolver.resolveArg(1), resolver.resolveArg(2),
            		resolver.resolveArg(3), resolver.resolveArg(4), resolver.resolveArg(5), resolver.resolveArg(6));
        default:
            throw new IllegalAccessException("parameter size more then " + 6+" ");
        }


    }
    /**
     * Invoke the target method and return the result to the callback.
     */
    public void invokeAsync(ApiCallback resultCallback) throws IllegalAccessException, InvocationTargetException, RuntimeException {

        final Class<?>[] parmterTypes = method.getParameterTypes();

        // Both tests can hold at once, as for (InvokeChain, ApiCallback), which takes the combined
        // shape with no resolved values.
        boolean isCallback = endsWithCallback(parmterTypes);

        boolean isResponder = startsWithResponder(parmterTypes);

        // With a callback parameter the method answers through that callback: its return value is
        // dropped and resultCallback is never called here.
        if (isCallback) {
            if (isResponder ) {
                // method with 'responder' and 'callback'.
                invokeWithResponderAndCallback(target, method, parmterTypes, responder, resultCallback);
            } else {
                // method with 'callback', asynchronous call.
                invokeWithCallback(target, method, parmterTypes, resultCallback);
            }

        } else {
            Object result = null ;
            if (isResponder) {
                // method without callback, synchronous call.
                result = invokeWithResponder(target, method, parmterTypes, responder);
            } else {
            	result = invokeSimple(target, method, parmterTypes);
            }
            // The return value, null for a void method, goes out through ApiResponse.success; if
            // the method throws, Method.invoke wraps it in InvocationTargetException, which leaves
            // this method and nothing is sent.
            if (resultCallback != null) { 
            	resultCallback.response(ApiResponse.success(result));
            }
        }
    }

    /**
     * Invoke a target method that answers by its return value.
     */
    public Object invoke() throws IllegalAccessException, InvocationTargetException {
        final Class<?>[] parmterTypes = method.getParameterTypes();
        // Only the responder test is made, so a trailing ApiCallback parameter is filled from
        // params like any other, null when params holds nothing for it.
        return startsWithResponder(parmterTypes) ? invokeWithResponder(target, method, parmterTypes, responder)
                : invokeSimple(target, method, parmterTypes);
    }

    /**
     * the constructor.
     * 
     * @param target
     *            the target object instance.
     * @param method
     *            the target method to call.
     * @param params
     *            the arguments to call with.
     * @param responder
     *            the responder passed as first argument when the method accepts it.
     */
    public APIInvokeImpl(Object target, Method method, TypeValuePair[] params, InvokeChain responder) {
        this.target = target;
        this.method = method;
        this.params = params;
        this.responder = responder;
    }
    
}
