/*
 * Singleton context with no elements. fold returns the initial value untouched, get finds nothing,
 * minusKey returns itself and plus returns the other context unchanged, so it is the identity for
 * combining contexts.
 */
package app.coroutines.context;

import M0.p_2;
import N0.g_2;

import java.io.Serializable;

public final class EmptyContext implements CoroutineContext, Serializable {

    public static final EmptyContext instance = new EmptyContext();

    @Override
    public Object fold(Object initial, p_2 operation) {
        return initial;
    }

    @Override
    public Element get(Key key) {
        g_2.e(key, "key");
        return null;
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        g_2.e(key, "key");
        return this;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        g_2.e(context, "context");
        return context;
    }

    @Override
    public final int hashCode() {
        // A constant hash fits the single shared instance.
        return 0;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }

}
