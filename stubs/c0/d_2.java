/*
 * Stand-in for Play services' OnFailureListener (R8 name c0.d_2).
 */
package c0;

public interface d_2 {

    void b(Exception error);

}
