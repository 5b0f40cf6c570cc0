/*
 * Declares what a scratch view implementation offers: resetting it, setting its reveal size,
 * overlay colour and anti-aliasing, and setting or querying whether it can be scratched.
 */
package com.norleto.start.widget;

public interface IWScratchView {

	/**
	 * 重设
	 */
	public abstract void resetView();

	/**
	 * 设置显示大小
	 */
	public abstract void setRevealSize(int revealSize);

	/**
	 * 设置覆盖板颜色
	 */
	public abstract void setOverlayColor(int overlayColor);

	/**
	 * 设置是否可以刮开
	 */
	public abstract void setScratchable(boolean b);

	/**
	 * 是否能刮开
	 */
	public abstract boolean isScratchable();

	/**
	 * 抗锯齿
	 */
	public abstract void setAntiAlias(boolean b);


}
