/*
 * Runs whichever merge strategy was set on a single process-wide instance.
 * setIMergeContactStrategy must be called before mergeContact, which otherwise throws.
 */
package com.easemob.user.phonebook;

public class MergeContactManager {

	private IMergeContactStrategy mergeImp;
	
	/**
	 * Holder idiom: the instance is built when getInstance first loads this class, and class
	 * initialization guarantees only one instance.
	 */
	private static class HolderClass {
		private final static MergeContactManager instance = new MergeContactManager();
	}

	private MergeContactManager() {

	}

	public static MergeContactManager getInstance() {
		return HolderClass.instance;
	}

	/**
	 * 设置合并策略
	 * 
	 * @param mergeImp
	 */
	public void setIMergeContactStrategy(IMergeContactStrategy mergeImp) {
		    this.mergeImp = mergeImp;
    }
	
	public int mergeContact() throws Exception {
		if (mergeImp != null) {
			// Narrows the strategy's long result to int; values outside the int range wrap.
			return (int)mergeImp.mergeContact();
		} else {
			throw new Exception("MergeContactManager init fail");
		}
	}
}
