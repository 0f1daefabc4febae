/*
 * Stand-in for Play services' task Continuation (R8 name H.i_2); d drops the result.
 */
package H;

import c0.n_2;

public interface i_2 {

    i_2 d = task -> null;

    Object a(n_2 task) throws Exception;

}
