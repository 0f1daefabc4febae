/*
 * Stand-in for Play services' OnSuccessListener (R8 name c0.e_2).
 */
package c0;

public interface e_2 {

    void g(Object result);

}
