/*
 * Stand-in for Play services' ConnectionResult (R8 name H.a_2): a status code, a resolution and a
 * message.
 */
package H;

public final class a_2 {

    public final int a;
    public final Object b;
    public final Object c;

    public a_2(int status, Object resolution, Object message) {
        this.a = status;
        this.b = resolution;
        this.c = message;
    }

}
