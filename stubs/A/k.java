/*
 * Stand-in for a library runnable chosen by kind (R8 name A.k); kind 9 does one job on its z.k.
 */
package A;

public final class k implements Runnable {

    public final int kind;
    public final z.k target;

    public k(int kind, z.k target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 9)
            target.runs++;
    }

}
