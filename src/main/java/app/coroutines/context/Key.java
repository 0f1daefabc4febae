/*
 * Identifies one kind of element; a context holds at most one element per key.
 */
package app.coroutines.context;

public interface Key {
}
