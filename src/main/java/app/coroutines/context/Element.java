/*
 * A context that is one element, found in a context by its key.
 */
package app.coroutines.context;

public interface Element extends CoroutineContext {

    Key getKey();

}
