/*
 * The key of the ContinuationInterceptor element.
 */
package app.coroutines.context;

public final class InterceptorKey implements Key {

    public static final InterceptorKey instance = new InterceptorKey();

}
