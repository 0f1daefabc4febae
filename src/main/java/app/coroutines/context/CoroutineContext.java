/*
 * Key-indexed collection of elements supporting fold, lookup, removal by key and combination.
 */
package app.coroutines.context;

import kotlin.jvm.functions.Function2;

public interface CoroutineContext {

    Object fold(Object initial, Function2 operation);

    Element get(Key key);

    CoroutineContext minusKey(Key key);

    CoroutineContext plus(CoroutineContext context);

}
