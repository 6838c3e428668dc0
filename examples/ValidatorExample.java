/*
 * Runs one validator round trip on a small SmallBank database. It builds the Merkle tree over
 * three five-row tables, records reads of ids 0, 2 and 4 in a ValidatorInfo, and takes a proof for
 * exactly those ids from the same tree. It then queues two transaction groups, packages everything
 * as JSON, and finally recomputes the root from the proof and the read values, once with genuine
 * values and once with one changed value.
 */
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

import ecnu.dase.fm.common.Item;
import ecnu.dase.fm.concurrencycontrol.PriorityQueue;
import ecnu.dase.fm.concurrencycontrol.ValidatorInfo;
import ecnu.dase.fm.merkletree.MerkleTree;
import ecnu.dase.fm.smallbank.BatchSmallBankTx;
import ecnu.dase.fm.storage.DB;

/**
 * Builds the SmallBank trees, hands a validator its reads, proof and transaction groups, and
 * validates the reads against the proof.
 */
public class ValidatorExample {

	public static void main(String[] args) {
		// Each value is 100 times the table number plus the id, so account holds 100 to 104,
		// saving 200 to 204 and checking 300 to 304.
		Item[][] tables = new Item[3][5];
		for (int t = 0; t < 3; t++) {
			for (int id = 0; id < 5; id++) {
				tables[t][id] = new Item(100 * (t + 1) + id);
			}
		}
		DB db = new DB(tables[0], tables[1], tables[2]);

		MerkleTree mt = new MerkleTree();
		ValidatorInfo info = new ValidatorInfo();
		// Fills mt from the three tables and keeps its root in info; the proof below must come
		// from this same tree for validation to reach its root.
		info.buildTree(mt, db);
		System.out.println("merkle root: " + info.getMerkleRoot());
		mt.output();

		int[] readIds = { 0, 2, 4 };
		for (int id : readIds) {
			info.getAccountReadSet().put(id, db.getAccount_()[id].getValue_());
			info.getSavingReadSet().put(id, db.getSaving_()[id].getValue_());
			info.getCheckingReadSet().put(id, db.getChecking_()[id].getValue_());
		}
		// Each entry is a key-set view of a read map, so the reads must be put first; here every
		// table lists ids 0, 2 and 4.
		HashMap<String, Collection<Integer>> ids = new HashMap<>();
		ids.put("account", info.getAccountReadSet().keySet());
		ids.put("saving", info.getSavingReadSet().keySet());
		ids.put("checking", info.getCheckingReadSet().keySet());
		info.setProof(mt.getProof(ids));
		System.out.println("proof:");
		mt.outputProof(ids);

		info.getPriorityQueue().add(new PriorityQueue(3, List.of(new BatchSmallBankTx(1), new BatchSmallBankTx(2))));
		info.getPriorityQueue().add(new PriorityQueue(7, List.of(new BatchSmallBankTx(3))));
		// Polling a copy leaves the validator's own queue full for the JSON packaging at the end.
		Queue<PriorityQueue> byTime = new java.util.PriorityQueue<>(info.getPriorityQueue());
		while (!byTime.isEmpty()) {
			System.out.println("group: " + byTime.poll());
		}

		System.out.println("json: " + info.packageToJson());

		HashMap<String, HashMap<Integer, Integer>> reads = new HashMap<>();
		// Copies, so the tampering below changes only these maps and not the validator's read sets
		// or the ids views built from them.
		reads.put("account", new HashMap<>(info.getAccountReadSet()));
		reads.put("saving", new HashMap<>(info.getSavingReadSet()));
		reads.put("checking", new HashMap<>(info.getCheckingReadSet()));
		System.out.println("genuine reads validate: " + MerkleTree.validation(info.getProof(), reads).equals(mt.getRoot()));

		// Saving id 2 genuinely holds 202; with 999 the recomputed root should no longer equal the
		// tree root, so this prints false.
		reads.get("saving").put(2, 999);
		System.out.println("changed read validates: " + MerkleTree.validation(mt.getProof(ids), reads).equals(mt.getRoot()));
	}

}
