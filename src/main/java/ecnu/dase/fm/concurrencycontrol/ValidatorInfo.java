/*
 * Carries one batch's validation data: a queue of transaction partitions ordered by execution
 * time, read and write maps for the account, saving and checking tables, a Merkle root and a
 * Merkle proof. packageToJson serializes the whole object with Gson. buildTree fills merkleRoot
 * from a MerkleTree that it loads with the three tables' current values from the DB.
 */
package ecnu.dase.fm.concurrencycontrol;

import com.google.gson.Gson;
import ecnu.dase.fm.common.Item;
import ecnu.dase.fm.merkletree.MerkleTree;
import ecnu.dase.fm.storage.DB;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class ValidatorInfo {

	/**
	 * Returns 1 when o2 has the larger time, which reverses natural order so the longest execution
	 * time sorts first; for times 5 and 9, compare(5, 9) is 1, so 9 comes before 5.
	 */
	Comparator<PriorityQueue> OrderIsdn = new Comparator<PriorityQueue>() {

		@Override

		public int compare(PriorityQueue o1, PriorityQueue o2) {

			int numbera = o1.getExecutionTime();

			int numberb = o2.getExecutionTime();

			if (numberb > numbera) {

				return 1;

			} else if (numberb < numbera) {

				return -1;

			} else {

				return 0;

			}

		}

	};

	/**
	 * The fully qualified name is needed because the simple name PriorityQueue here means this
	 * package's own partition class; with OrderIsdn, poll returns the partition with the largest
	 * execution time.
	 */
	Queue<PriorityQueue> priorityQueue = new java.util.PriorityQueue<>(OrderIsdn);
	private Map<Integer,Integer> accountReadSet = new HashMap<>();
	private Map<Integer,Integer> savingReadSet = new HashMap<>();
	private Map<Integer,Integer> checkingReadSet = new HashMap<>();
	private Map<Integer, Integer> savingWriteSet = new HashMap<>();
	private Map<Integer, Integer> checkingWriteSet = new HashMap<>();
	private String merkleRoot = "";
	private HashMap<String, List<HashMap<Integer, Object>>> proof = new HashMap<>();

	public String packageToJson() {
		// Gson reflects over the instance fields, so the queue, the read and write maps, the root
		// and the proof all end up in the JSON.
		return new Gson().toJson(this);
	}

	public HashMap<String, List<HashMap<Integer, Object>>> getProof() {
		return proof;
	}

	public void setProof(HashMap<String, List<HashMap<Integer, Object>>> proof) {
		this.proof = proof;
	}

	public Queue<PriorityQueue> getPriorityQueue() {
		return priorityQueue;
	}

	public void setPriorityQueue(Queue<PriorityQueue> priorityQueue) {
		this.priorityQueue = priorityQueue;
	}


	public String getMerkleRoot() {
		return merkleRoot;
	}

	public void setMerkleRoot(String merkleRoot) {
		this.merkleRoot = merkleRoot;
	}

	public Map<Integer, Integer> getAccountReadSet() {
		return accountReadSet;
	}

	public void setAccountReadSet(Map<Integer, Integer> accountReadSet) {
		this.accountReadSet = accountReadSet;
	}

	public Map<Integer, Integer> getSavingReadSet() {
		return savingReadSet;
	}

	public void setSavingReadSet(Map<Integer, Integer> savingReadSet) {
		this.savingReadSet = savingReadSet;
	}

	public Map<Integer, Integer> getCheckingReadSet() {
		return checkingReadSet;
	}

	public void setCheckingReadSet(Map<Integer, Integer> checkingReadSet) {
		this.checkingReadSet = checkingReadSet;
	}

	public Map<Integer, Integer> getSavingWriteSet() {
		return savingWriteSet;
	}

	public void setSavingWriteSet(Map<Integer, Integer> savingWriteSet) {
		this.savingWriteSet = savingWriteSet;
	}

	public Map<Integer, Integer> getCheckingWriteSet() {
		return checkingWriteSet;
	}

	public void setCheckingWriteSet(Map<Integer, Integer> checkingWriteSet) {
		this.checkingWriteSet = checkingWriteSet;
	}

	public ValidatorInfo() {

	}

	/**
	 * Each constructMerkleTree call recomputes the tree's root over every table it holds, so
	 * merkleRoot is read only after all three tables are added; tables already present in MT are
	 * included as well.
	 */
	public void buildTree(MerkleTree MT,DB db){

		List<Object> account = new ArrayList<>();
		List<Object> saving= new ArrayList<>();
		List<Object> checking = new ArrayList<>();
		// Values are added in DB list order, so each item's leaf position in its table's tree is
		// its position in that list.
		for (Item acc : db.getAccount_()) {
			account.add(acc.getValue_());
		}
		for (Item save : db.getSaving_()) {
			saving.add(save.getValue_());
		}
		for (Item check : db.getChecking_()) {
			checking.add(check.getValue_());
		}
		MT.constructMerkleTree("account", account);
		MT.constructMerkleTree("saving", saving);
		MT.constructMerkleTree("checking", checking);
		merkleRoot=MT.getRoot();
	}

}
