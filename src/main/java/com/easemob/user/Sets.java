package com.easemob.user;

import java.util.Collections;
import java.util.HashSet;

public class Sets {

	public static <E> HashSet<E> newHashSet(E... elements) {
		HashSet<E> set = new HashSet<E>(elements.length * 2);
		Collections.addAll(set, elements);
		return set;
	}
}
