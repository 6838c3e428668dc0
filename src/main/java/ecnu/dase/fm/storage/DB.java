package ecnu.dase.fm.storage;

import ecnu.dase.fm.common.Item;

/**
 * The SmallBank tables; in each, an item's index is its value id.
 */
public class DB {

	private Item[] account_;
	private Item[] saving_;
	private Item[] checking_;

	public DB(Item[] account_, Item[] saving_, Item[] checking_) {
		this.account_ = account_;
		this.saving_ = saving_;
		this.checking_ = checking_;
	}

	public Item[] getAccount_() {
		return account_;
	}

	public Item[] getSaving_() {
		return saving_;
	}

	public Item[] getChecking_() {
		return checking_;
	}

}
