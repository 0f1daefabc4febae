/*
 * Stand-in for Play services' OnCompleteListener (R8 name c0.c_2).
 */
package c0;

public interface c_2 {

    void f(n_2 task);

}
