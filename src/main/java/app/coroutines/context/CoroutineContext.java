/*
 * Key-indexed collection of elements supporting fold, lookup, removal by key and combination.
 */
package app.coroutines.context;

import M0.p_2;

public interface CoroutineContext {

    Object fold(Object initial, p_2 operation);

    Element get(Key key);

    CoroutineContext minusKey(Key key);

    CoroutineContext plus(CoroutineContext context);

}
