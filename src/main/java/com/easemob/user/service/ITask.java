/*
 * Contract for pooled jobs: state codes, a name used to find the job, cancellation, and a release
 * step run after completion.
 */
package com.easemob.user.service;

public interface ITask extends Runnable{
	
	public static final int PENDING = 0xA0;
	public static final int RUNNING = 0xA1;
	public static final int OVER = 0xA2;
	
	public void cancel();
	
	/**
	 * 任务运行状态
	 */
	public int getState();
	
	/**
	 * 获取任务名称
	 */
	public String getName();
	
	/**
	 * 释放资源
	 */
	public void released();

}
