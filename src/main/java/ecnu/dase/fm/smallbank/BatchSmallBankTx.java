package ecnu.dase.fm.smallbank;

/**
 * One SmallBank transaction of a batch, told apart by its id.
 */
public class BatchSmallBankTx {

	private int txId;

	public BatchSmallBankTx(int txId) {
		this.txId = txId;
	}

	@Override
	public String toString() {
		return "tx" + txId;
	}

}
