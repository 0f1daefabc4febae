/*
 * Stand-in for a Play services callback with no arguments (R8 name c0.b_2).
 */
package c0;

public interface b_2 {

    void a();

}
