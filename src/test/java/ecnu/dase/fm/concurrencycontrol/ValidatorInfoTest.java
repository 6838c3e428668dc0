/*
 * Checks ValidatorInfo against MerkleTree and its queue. It tests that buildTree yields the same
 * root as constructing the account, saving and checking trees directly, in that order, and that
 * the queue hands out groups by descending execution time. It also tests that packageToJson
 * carries the root, the read sets and every queued group. The shared db helper gives tables of
 * uneven sizes: three, two and three rows.
 */
package ecnu.dase.fm.concurrencycontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import ecnu.dase.fm.common.Item;
import ecnu.dase.fm.merkletree.MerkleTree;
import ecnu.dase.fm.smallbank.BatchSmallBankTx;
import ecnu.dase.fm.storage.DB;

class ValidatorInfoTest {

	/**
	 * Arrays follow the DB constructor order: account, saving, then checking.
	 */
	private static DB db() {
		return new DB(new Item[] { new Item(1), new Item(2), new Item(3) },
				new Item[] { new Item(40), new Item(50) },
				new Item[] { new Item(600), new Item(700), new Item(800) });
	}

	@Test
	void buildTreeKeepsRootOfTheThreeTables() {
		ValidatorInfo info = new ValidatorInfo();
		info.buildTree(new MerkleTree(), db());

		MerkleTree direct = new MerkleTree();
		// Same names and values, added in the same order that buildTree is expected to use, so the
		// two roots must match.
		direct.constructMerkleTree("account", List.of(1, 2, 3));
		direct.constructMerkleTree("saving", List.of(40, 50));
		direct.constructMerkleTree("checking", List.of(600, 700, 800));
		assertEquals(direct.getRoot(), info.getMerkleRoot());
	}

	@Test
	void queueGivesLargestExecutionTimeFirst() {
		ValidatorInfo info = new ValidatorInfo();
		// Added as 3, 9, 5, so insertion order alone cannot make the polls come out as 9, 5, 3.
		info.getPriorityQueue().add(new PriorityQueue(3, List.of(new BatchSmallBankTx(1))));
		info.getPriorityQueue().add(new PriorityQueue(9, List.of(new BatchSmallBankTx(2), new BatchSmallBankTx(3))));
		info.getPriorityQueue().add(new PriorityQueue(5, List.of(new BatchSmallBankTx(4))));

		// The text form lists the group's transactions in brackets, then a dash and the execution
		// time.
		assertEquals("[tx2, tx3] - 9", info.getPriorityQueue().poll().toString());
		assertEquals(5, info.getPriorityQueue().poll().getExecutionTime());
		assertEquals(3, info.getPriorityQueue().poll().getExecutionTime());
	}

	@Test
	void packageToJsonHoldsRootReadsAndQueuedGroups() {
		ValidatorInfo info = new ValidatorInfo();
		MerkleTree mt = new MerkleTree();
		info.buildTree(mt, db());
		// Id 2 of the account table holds 3 in db(), so the read set must serialise as {"2":3}.
		info.getAccountReadSet().put(2, 3);
		HashMap<String, Collection<Integer>> ids = new HashMap<>();
		ids.put("account", List.of(2));
		info.setProof(mt.getProof(ids));
		info.getPriorityQueue().add(new PriorityQueue(11, List.of(new BatchSmallBankTx(1))));
		info.getPriorityQueue().add(new PriorityQueue(22, List.of(new BatchSmallBankTx(2))));

		String json = info.packageToJson();
		assertTrue(json.contains("\"merkleRoot\":\"" + mt.getRoot() + "\""));
		assertTrue(json.contains("\"accountReadSet\":{\"2\":3}"));
		assertTrue(json.contains("\"executionTime\":11"));
		assertTrue(json.contains("\"executionTime\":22"));
	}

}
