/*
 * Callback resumed with a result, exposing the context it runs under.
 */
package app.coroutines.context;

public interface Continuation {

    void resume(Object object);

    CoroutineContext getContext();

}
