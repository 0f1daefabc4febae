/*
 * Stand-in for a Play services API client wrapper (R8 name J.C_2), only passed around.
 */
package J;

public final class C_2 {
}
