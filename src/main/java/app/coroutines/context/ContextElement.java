/*
 * Base for a context made of a single element whose key is fixed at construction. fold applies the
 * operation once to this element, while get, minusKey and plus are delegated to SessionStore
 * helpers with this element.
 */
package app.coroutines.context;

import kotlin.jvm.functions.Function2;

import app.util.SessionStore;

public abstract class ContextElement implements Element {

    public final Key key;

    public ContextElement(final Key key) {
        this.key = key;
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        return SessionStore.elementMinusKey(this, key);
    }

    @Override
    public final Key getKey() {
        return key;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return SessionStore.elementPlus(this, coroutineContext);
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        return operation.invoke(initial, this);
    }

    @Override
    public Element get(Key key) {
        return SessionStore.elementGet(this, key);
    }

}
