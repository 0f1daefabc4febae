/*
 * Two fold operations over context elements, chosen by kind. joinNames builds a comma-separated
 * string of elements. mergeContexts adds one element to an accumulated context, replaces any
 * element with the same key and keeps an interceptor in the first position.
 */
package app.coroutines.context;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ContextOperators extends Lambda implements Function2 {

    public static final ContextOperators joinNames = new ContextOperators(2, 0);
    public static final ContextOperators mergeContexts = new ContextOperators(2, 1);

    public final int kind;

    public ContextOperators(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public Object invoke(Object accumulated, Object next) {
        switch (kind) {
            case 0:
                String acc = (String) accumulated;
                Element element = (Element) next;
                Intrinsics.checkNotNullParameter(acc, "acc");
                Intrinsics.checkNotNullParameter(element, "element");
                // An empty accumulator yields just the element, so folding A and then B from ""
                // gives "A, B".
                return acc.length() == 0
                        ? element.toString()
                        : acc + ", " + element;
            default:
                CoroutineContext context = (CoroutineContext) accumulated;
                Element added = (Element) next;
                Intrinsics.checkNotNullParameter(context, "acc");
                Intrinsics.checkNotNullParameter(added, "element");
                // Removing the element's key first means a new element replaces an old one with
                // the same key.
                CoroutineContext remaining = context.minusKey(added.getKey());
                EmptyContext emptyCoroutineContext = EmptyContext.instance;
                if (remaining == emptyCoroutineContext)
                    return added;
                InterceptorKey interceptorKey = InterceptorKey.instance;
                ContinuationInterceptor interceptor = (ContinuationInterceptor) remaining.get(interceptorKey);
                if (interceptor == null)
                    return new CombinedContext(added, remaining);
                CoroutineContext withoutInterceptor = remaining.minusKey(interceptorKey);
                return withoutInterceptor == emptyCoroutineContext
                        ? new CombinedContext(interceptor, added)
                        : new CombinedContext(interceptor, new CombinedContext(added, withoutInterceptor));
        }
    }

}
