/*
 * Builds one SHA-256 Merkle tree per named table, combines the table roots into a single root,
 * extracts sibling-hash proofs for chosen leaf positions, and recomputes a root from read values
 * plus such a proof. Each tree is a list of levels with the root level at index 0 and the leaves
 * at the last index, and a level's odd last node is hashed with itself. validation consumes and
 * rewrites the proof maps it is given, so a proof can be checked only once.
 */
package ecnu.dase.fm.merkletree;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

public class MerkleTree {

	HashMap<String, List<List<Object>>> merkleTree = new HashMap<>();// 整棵树
	HashMap<String, List<Object>> values = new HashMap<>();// 节点的内容
	/**
	 * The digest is shared by all instances and calls; digest() resets it after each hash.
	 */
	private static MessageDigest sha256Digest;
	String root;

	static {
		try {
			sha256Digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	public static String jdksha256(String message) {
		// Returns 64 lowercase hex characters; the string is encoded with the platform default
		// charset.
		return Hex.encodeHexString(sha256Digest.digest(message.getBytes()));
	}

	/**
	 * The result should equal getRoot only when readSets names every table and iterates them in
	 * the same order as the builder's map, because table roots are concatenated in iteration
	 * order.
	 */
	public static String validation(HashMap<String, List<HashMap<Integer, Object>>> proof, HashMap<String, HashMap<Integer, Integer>> readSets) {

		StringBuilder merkleRoots = new StringBuilder();

		for (Map.Entry<String, HashMap<Integer, Integer>> stringHashMapEntry : readSets.entrySet()) {

			List<HashMap<Integer, Object>> tableProof = proof.get(stringHashMapEntry.getKey());
			// The last index is the leaf level, where the read values enter.
			int level = tableProof.size() - 1;
			for (Map.Entry<Integer, Integer> readSet : stringHashMapEntry.getValue().entrySet()) {
				int readId = readSet.getKey();
				merkleValidation(jdksha256(readSet.getValue().toString()), level, readId, tableProof);
			}

			// Nodes still parked on a level after all reads are folded in: a single one is a lone
			// last node and is hashed with itself, as computeHashcodeForLevel does; two form a
			// sibling pair and are concatenated in map iteration order, which must put the even
			// (left) key first.
			for (int i = tableProof.size() - 1; i > 0; i--) {
				if (tableProof.get(i).size() == 1) {
					for (Map.Entry<Integer, Object> integerObjectEntry : tableProof.get(i).entrySet()) {
						tableProof.get(i - 1).put(integerObjectEntry.getKey() / 2, jdksha256(integerObjectEntry.getValue().toString() + integerObjectEntry.getValue()));
					}
				} else if (tableProof.get(i).size() == 2) {
					StringBuilder hashCodes = new StringBuilder();
					int key = -1;
					for (Map.Entry<Integer, Object> integerObjectEntry : tableProof.get(i).entrySet()) {
						key = integerObjectEntry.getKey();
						hashCodes.append(integerObjectEntry.getValue());
					}
					tableProof.get(i - 1).put(key / 2, jdksha256(hashCodes.toString()));
				}
			}
			// After folding, level 0 holds only key 0, the table root.
			merkleRoots.append(tableProof.get(0).get(0));
		}

		return jdksha256(merkleRoots.toString());
	}

	/**
	 * If the sibling's hash is in the proof, it is removed and combined in left-right order, then
	 * the result climbs to parent index readId/2; otherwise the hash is parked at its own index
	 * for a later sibling or for the final loop. Example: reads at 2 and 3 make no proof entries
	 * at those leaves, so 2 is parked, and 3 then finds it and climbs to index 1 with hash(h2+h3).
	 */
	private static void merkleValidation(Object currentHashCode, int level, int readId, List<HashMap<Integer, Object>> tableProof) {

		if (readId % 2 == 0) {
			if (tableProof.get(level).containsKey(readId + 1)) {
				String proofHashCode = tableProof.get(level).remove(readId + 1).toString();
				Object hashCode = jdksha256(currentHashCode + proofHashCode);
				merkleValidation(hashCode, level - 1, readId / 2, tableProof);
			} else {
				tableProof.get(level).put(readId, currentHashCode);
			}
		} else {
			if (tableProof.get(level).containsKey(readId - 1)) {
				String proofHashCode = tableProof.get(level).remove(readId - 1).toString();
				Object hashCode = jdksha256(proofHashCode + currentHashCode);
				merkleValidation(hashCode, level - 1, readId / 2, tableProof);
			} else {
				tableProof.get(level).put(readId, currentHashCode);
			}
		}
	}

	// 在这里创建根节点
	public void constructMerkleTree(String name, List<Object> tupleValues) {
		// 1.保存该表的值
		values.put(name, tupleValues);
		// tableMerkleTree存放了树
		List<List<Object>> tableMerkleTree = new LinkedList<>();
		// 2.生成树的叶子节点，即每个值的散列值
		List<Object> valuesHashCode = new LinkedList<>();
		// Leaves hash each value's toString.
		for (Object tupleValue : tupleValues) {
			valuesHashCode.add(jdksha256(tupleValue.toString()));
		}
		tableMerkleTree.add(valuesHashCode);

		// 3.生成树的其他节点
		while (tableMerkleTree.get(0).size() > 1) {
			tableMerkleTree.add(0, computeHashcodeForLevel(tableMerkleTree.get(0)));
		}

		merkleTree.put(name, tableMerkleTree);
		// Rebuilding a table under the same name replaces its tree, and the combined root is
		// refreshed on every call.
		constructRoot();
	}

	// 求每层的hash
	private List<Object> computeHashcodeForLevel(List<Object> values) {
		// Adjacent nodes are paired; 5 nodes yield h(0+1), h(2+3), h(4+4).
		int index = 0;
		List<Object> valuesHashCode = new ArrayList<>();
		while (index < values.size()) {
			if (index == values.size() - 1) {
				String hashCode = jdksha256(values.get(index).toString() + values.get(index));
				valuesHashCode.add(hashCode);
				index++;
			} else {
				String hashCode = jdksha256(values.get(index).toString() + values.get(index + 1));
				valuesHashCode.add(hashCode);
				index += 2;
			}
		}
		return valuesHashCode;
	}

	/**
	 * Table roots are joined in the HashMap's iteration order of names.
	 */
	private void constructRoot() {
		StringBuilder merkleTreesRoot = new StringBuilder();
		for (List<List<Object>> tableMerkleTree : merkleTree.values()) {
			merkleTreesRoot.append(tableMerkleTree.get(0).get(0));
		}
		root = jdksha256(merkleTreesRoot.toString());
	}

	/**
	 * valuesList holds, per level, the positions the verifier will compute itself; each level adds
	 * to the proof only those siblings that are neither requested nor absent, and passes the
	 * parent indices up. A name with no built tree makes tableMerkleTree null.
	 */
	public HashMap<String, List<HashMap<Integer, Object>>> getProof(HashMap<String, Collection<Integer>> tablesValueIds) {

		HashMap<String, List<HashMap<Integer, Object>>> proof = new HashMap<>();
		for (Map.Entry<String, Collection<Integer>> tableValueIds : tablesValueIds.entrySet()) {
			List<List<Object>> tableMerkleTree = merkleTree.get(tableValueIds.getKey());

			List<List<Integer>> valuesList = new ArrayList<>();
			for (int i = 0; i < tableMerkleTree.size(); i++) {
				valuesList.add(new ArrayList<>());
			}

			List<Integer> lastLevelValueIds = new ArrayList<>(tableValueIds.getValue());
			Collections.sort(lastLevelValueIds);
			valuesList.get(valuesList.size() - 1).addAll(lastLevelValueIds);

			List<HashMap<Integer, Object>> tableMerkleProof = new ArrayList<>();// 单表证据
			for (int i = 0; i < tableMerkleTree.size(); i++) {
				tableMerkleProof.add(new HashMap<>());
			}

			for (int i = valuesList.size() - 1; i > 0; i--) {
				List<Integer> valueIds = valuesList.get(i);

				// When every node on a level is computable, no higher level needs siblings either.
				// With 5 leaves and ids {1,4}: leaf 0 is added; position 4 is the lone last node;
				// level 2 gets {0,2}, adds node 1 and passes {0,1}, which fills level 1.
				if (valueIds.size() == tableMerkleTree.get(i).size()) {
					break;
				}

				List<Object> currentMerkleCodes = tableMerkleTree.get(i);
				for (int j = 0; j < valueIds.size(); j++) {
					int valueId = valueIds.get(j);
					if (valueId % 2 == 0) {// 当前value是其父节点的左孩子
						if (j < valueIds.size() - 1) {// 当前value不是数组最后一个元素
							if (valueIds.get(j + 1) == valueId + 1) {// 而且是挨着的，那么两个都不需要加进证据中
								j++;// 那么就跳过右边的兄弟
							} else {// 其间断开了
								tableMerkleProof.get(i).put(valueId + 1, tableMerkleTree.get(i).get(valueId + 1));// 仅仅把右兄弟节点放入证据中
							}
						} else {// 当前value是数组最后一个元素
							if (currentMerkleCodes.size() - 1 != valueId) {// 当前层最后一个元素的id不等于valueId，说明其右边的兄弟节点存在
								tableMerkleProof.get(i).put(valueId + 1, tableMerkleTree.get(i).get(valueId + 1));// 仅仅把右兄弟节点放入证据中
							}
						}
					} else {// valueId%2==1，当前value是其父节点的右孩子
						tableMerkleProof.get(i).put(valueId - 1, tableMerkleTree.get(i).get(valueId - 1));// 把左兄弟节点放入证据中
					}
					valuesList.get(i - 1).add(valueId / 2);
				}
			}
			proof.put(tableValueIds.getKey(), tableMerkleProof);
		}
		return proof;
	}

	/**
	 * @param tablesValueIds key: table name value: list of values' id
	 */
	public void outputProof(HashMap<String, Collection<Integer>> tablesValueIds) {
		// For each table, prints each level index, then that level's proof entries as key:value
		// pairs.
		HashMap<String, List<HashMap<Integer, Object>>> proofs = getProof(tablesValueIds);
		for (Map.Entry<String, List<HashMap<Integer, Object>>> stringListEntry : proofs.entrySet()) {
			System.out.println(stringListEntry.getKey());
			int i = 0;
			for (HashMap<Integer, Object> integerObjectHashMap : stringListEntry.getValue()) {
				System.out.print(i + "\t");
				for (Map.Entry<Integer, Object> integerObjectEntry : integerObjectHashMap.entrySet()) {
					System.out.print(integerObjectEntry.getKey() + ":" + integerObjectEntry.getValue() + ";");
				}
				System.out.println();
				i++;
			}
		}
	}

	/**
	 * Stays null until the first constructMerkleTree call.
	 */
	public String getRoot() {
		return root;
	}

	public void output() {
		// Prints every table's levels from the root down, one line per level.
		for (Map.Entry<String, List<List<Object>>> table : merkleTree.entrySet()) {
			System.out.println("table:" + table.getKey());
			for (List<Object> strings : table.getValue()) {
				for (Object string : strings) {
					System.out.print(string + ",");
				}
				System.out.println();
			}
		}
	}

}
