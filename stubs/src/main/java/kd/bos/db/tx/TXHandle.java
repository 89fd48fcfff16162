// Stand-in for the host platform: a transaction handle; data is in memory, so nothing is rolled back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    /**
     * Records that rollback was asked; there is no real rollback.
     */
    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
    }
}
