/*
 * Pins down how MerkleTree hashes and proves values. Leaves and inner nodes are SHA-256 hex
 * strings, an odd-length level pairs its last node with itself, and the final root hashes the
 * table roots once more. A proof for chosen ids, together with their values, recomputes the root
 * only when those values are genuine. The printed forms of proofs and tree levels are checked by
 * capturing standard output.
 */
package ecnu.dase.fm.merkletree;

import static ecnu.dase.fm.merkletree.MerkleTree.jdksha256;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MerkleTreeTest {

	/**
	 * Five values give odd-length levels, so the self-pairing of a trailing node is exercised more
	 * than once.
	 */
	private static final List<Object> FIVE = List.of(10, 20, 30, 40, 50);

	private static MerkleTree twoTables() {
		MerkleTree mt = new MerkleTree();
		mt.constructMerkleTree("account", FIVE);
		mt.constructMerkleTree("saving", List.of(1, 2, 3, 4));
		return mt;
	}

	@Test
	void jdksha256GivesLowercaseHex() {
		// The expected string is the well-known SHA-256 digest of abc, so the output must be
		// lowercase hex with no separators.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", jdksha256("abc"));
	}

	@Test
	void rootOfFiveValuesHashesTrailingNodeWithItself() {
		MerkleTree mt = new MerkleTree();
		mt.constructMerkleTree("account", FIVE);
		String p0 = jdksha256(jdksha256("10") + jdksha256("20"));
		String p1 = jdksha256(jdksha256("30") + jdksha256("40"));
		// The fifth leaf has no partner, so it is hashed with itself; one level up, p2 is paired
		// with itself the same way.
		String p2 = jdksha256(jdksha256("50") + jdksha256("50"));
		// Traced by hand: with a single table, the tree root is one more hash of that table's
		// root.
		String tableRoot = jdksha256(jdksha256(p0 + p1) + jdksha256(p2 + p2));
		assertEquals(jdksha256(tableRoot), mt.getRoot());

		String oneTable = mt.getRoot();
		mt.constructMerkleTree("saving", List.of(1, 2, 3, 4));
		// Adding a second table must change the root, so every table feeds into it.
		assertNotEquals(oneTable, mt.getRoot());
	}

	@Test
	void validationOfProofGivesRootOnlyForGenuineValues() {
		MerkleTree mt = twoTables();
		// account: the trailing odd leaf and ids that are not neighbours; saving: every id, so no
		// proof node is needed there.
		HashMap<String, HashMap<Integer, Integer>> reads = new HashMap<>();
		reads.put("account", new HashMap<>(Map.of(4, 50, 0, 10, 2, 30)));
		reads.put("saving", new HashMap<>(Map.of(0, 1, 1, 2, 2, 3, 3, 4)));
		HashMap<String, Collection<Integer>> ids = new HashMap<>();
		// The ids are key-set views of the read maps, so they list exactly the ids being
		// validated.
		reads.forEach((table, values) -> ids.put(table, values.keySet()));

		assertEquals(mt.getRoot(), MerkleTree.validation(mt.getProof(ids), reads));

		// Id 2 genuinely holds 30; a single changed value must move the recomputed root away from
		// the real one.
		reads.get("account").put(2, 31);
		assertNotEquals(mt.getRoot(), MerkleTree.validation(mt.getProof(ids), reads));
	}

	@Test
	void outputsPrintProofAndTreeLevels() {
		MerkleTree mt = new MerkleTree();
		mt.constructMerkleTree("account", FIVE);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is redirected and then restored in finally, so a failing assertion cannot leave
		// later tests printing into the buffer.
		System.setOut(new PrintStream(printed));
		try {
			HashMap<String, Collection<Integer>> ids = new HashMap<>();
			ids.put("account", List.of(0));
			mt.outputProof(ids);
			mt.output();
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text.contains("account\n"));
		// For id 0 the proof must hold its sibling, leaf 1, carrying the hash of 20.
		assertTrue(text.contains("3\t1:" + jdksha256("20") + ";\n"));
		assertTrue(text.contains("table:account\n"));
		// Tree levels print as comma-terminated hashes, and the leaf level ends with those of 40
		// and 50.
		assertTrue(text.contains(jdksha256("40") + "," + jdksha256("50") + ",\n"));
	}

}
