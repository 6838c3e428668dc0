/*
 * Pairs a list of batch transactions with an integer execution time; both fields are set only in
 * the constructor, and toString prints the list followed by the time.
 */
package ecnu.dase.fm.concurrencycontrol;

import ecnu.dase.fm.smallbank.BatchSmallBankTx;

import java.util.List;

public class PriorityQueue {

    private List<BatchSmallBankTx> gPartition;

    private int executionTime;

    public PriorityQueue(int executionTime,List<BatchSmallBankTx> gPartition) {

        this.gPartition = gPartition;
        this.executionTime = executionTime;
    }

    public List<BatchSmallBankTx> getGPartition() {

        return gPartition;

    }

    public int getExecutionTime() {

        return executionTime;

    }

    @Override
    public String toString() {

        return getGPartition() + " - " + getExecutionTime();

    }

}
