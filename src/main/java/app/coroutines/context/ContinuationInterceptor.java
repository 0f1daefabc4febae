/*
 * The element that decides where continuations run; mergeContexts keeps it in the first position.
 */
package app.coroutines.context;

public interface ContinuationInterceptor extends Element {
}
