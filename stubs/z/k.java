/*
 * Stand-in for a library object handed to an executor (R8 name z.k): d is that executor, runs
 * counts the jobs done on it.
 */
package z;

public final class k {

    public final Object d;
    public int runs;

    public k(Object executor) {
        this.d = executor;
    }

}
