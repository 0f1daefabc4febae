/*
 * Stand-in for Play services' connection of an API client (R8 name J.m_2): b_3 is the client, b
 * marks the connection as made.
 */
package J;

public final class m_2 {

    public final Object b_3;
    public boolean connected;

    public m_2(Object client) {
        this.b_3 = client;
    }

    public void b() {
        connected = true;
    }

}
