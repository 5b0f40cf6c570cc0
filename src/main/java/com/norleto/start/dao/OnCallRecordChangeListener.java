package com.norleto.start.dao;

public interface OnCallRecordChangeListener {
	public void callRecordChanged();
}
