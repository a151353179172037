/* Stand-in for the platform: opens transaction scopes (see TXHandle). */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        return open(false);
    }

    /**
     * Unlike the platform's requiresNew, which runs its own transaction, this opens a savepoint
     * inside the outer one, so work it keeps still rolls back when the outer scope rolls back.
     */
    public static TXHandle requiresNew() {
        return open(true);
    }

    private static TXHandle open(boolean requiresNew) {
        TXHandle h = new TXHandle(OPEN.get().peek(), requiresNew);
        OPEN.get().push(h);
        return h;
    }

    static void pop(TXHandle h) {
        OPEN.get().remove(h);
    }
}
