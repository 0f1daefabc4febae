/*
 * Stand-in for a Play services API manager (R8 name J.j_2), only passed around.
 */
package J;

public final class j_2 {
}
