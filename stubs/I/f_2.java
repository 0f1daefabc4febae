/*
 * Stand-in for Play services' default API client settings (R8 name I.f_2).
 */
package I;

public final class f_2 {

    public static final f_2 b = new f_2();

}
