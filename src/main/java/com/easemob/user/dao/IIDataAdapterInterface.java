package com.easemob.user.dao;

/**
 * Converts contacts between a destination type D (CMTContact) and a source type S (EMUser), one
 * method per direction.
 */
public interface IIDataAdapterInterface<D, S> {
	public S resolveSrouce(D contact);
	public D buildDestination(S user);
}
