/*
 * Finds key[ks..ke) inside array[start..start+length): index returns the position just past the
 * match or -1, while indexDeep returns a status pair, with INDEX_UNDONE and the key index reached
 * when the range ends partway through the key.
 */
package com.normetix.utils.log;

public class ArrayUtils {

	/**
	 * 已找到，结果第二项为匹配结束后的位置
	 */
	public final static int INDEX_SUCCESS = 0;
	
	/**
	 * 未找到
	 */
	public final static int INDEX_NOT_FOUND = -1;
	
	/**
	 * 未找到，需要继续下一包继续比较
	 */
	public final static int INDEX_UNDONE = -2;
	
	private ArrayUtils() {
		
	}

	public static int[] indexDeep(byte[] array, int start, int length, byte[] key, int ks, int ke) {
		int i = ks;
		int begin = start;
		int end = start+length;
		for (; start < end; start++) {
			if (array[start] == key[i]) {
				if (i < ke) {
					i++;
				}
				if (i == ke) {
					start++;
					return new int[]{INDEX_SUCCESS, start};
				}
			} else if (i > 0) {
				start = Math.max(start - i, begin - 1);
				i = 0;
			}
		}
		if(i == 0){
			return new int[]{INDEX_NOT_FOUND, -1};
		}else {
			return new int[]{INDEX_UNDONE, i};
		}
	}
	
	public static int index(byte[] array, int start, int length, byte[] key, int ks, int ke) {
		if (ke - ks > length) {
			return -1;
		}
		int i = ks;
		int end = start+length;
		if(end > array.length){
			return -1;
		}
		for (; start < end; start++) {
			if (array[start] == key[i]) {
				if (i < ke) {
					i++;
				}
				if (i == ke) {
					start++;
					return start;
				}
			} else if (i > ks) {
				// Back up by the matched count so the loop's increment retries one past where the
				// partial match began: "aab" searched for "ab" rewinds from 1 to 0, then matches
				// at 1 and returns 3.
				start -= i - ks;
				i = ks;
			}
			//判断剩下是否足够匹配
			if (end-(start+1) < ke-i) {
				return -1;
			}
		}
		return -1;
	}
	
}
