package com.norleto.start.dao;

public interface ContactChangeListener {
	public void contactChanged();
}
