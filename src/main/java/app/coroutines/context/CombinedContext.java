/*
 * A context of two or more elements: element is looked up first and folded last, left holds the
 * rest. get walks the chain from element to the leftmost context, and minusKey rebuilds only the
 * part of the chain in front of the removed element.
 */
package app.coroutines.context;

import kotlin.jvm.functions.Function2;

import app.util.SessionStore;

public final class CombinedContext implements CoroutineContext {

    public final Element element;
    public final CoroutineContext left;

    public CombinedContext(Element element, CoroutineContext left) {
        this.element = element;
        this.left = left;
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return operation.invoke(left.fold(initial, operation), element);
    }

    @Override
    public Element get(Key key) {
        CombinedContext current = this;
        while (true) {
            Element found = current.element.get(key);
            if (found != null)
                return found;
            if (!(current.left instanceof CombinedContext))
                return current.left.get(key);
            current = (CombinedContext) current.left;
        }
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        if (element.get(key) != null)
            return left;
        CoroutineContext newLeft = left.minusKey(key);
        if (newLeft == left)
            return this;
        return newLeft == EmptyContext.instance ? element : new CombinedContext(element, newLeft);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return SessionStore.elementPlus(this, context);
    }

    @Override
    public String toString() {
        return "[" + fold("", ContextOperators.joinNames) + "]";
    }

}
