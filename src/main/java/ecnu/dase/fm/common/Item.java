package ecnu.dase.fm.common;

/**
 * One stored value of a SmallBank table.
 */
public class Item {

	private int value_;

	public Item(int value_) {
		this.value_ = value_;
	}

	public int getValue_() {
		return value_;
	}

}
