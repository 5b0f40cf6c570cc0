/*
 * Runs ITask jobs on one shared fixed-size executor. Submitted tasks are tracked in a synchronized
 * set, so an equal task is not queued again until complete removes the first one. Tasks call
 * complete themselves when they finish, which also cancels and releases them. cancelTask(String)
 * flags a running task by name.
 */
package com.easemob.user.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池管理器
 * 执行消息
 * 发送请求
 * 数据库操作
 */
public class ThreadPoolManager {
    
    private final static String TAG = ThreadPoolManager.class.getSimpleName();
    
    private ExecutorService executor;
    private final Set<ITask> runningSet = Collections
            .synchronizedSet(new HashSet<ITask>());
    
    private static class ThreadPoolManagerHolder {
        private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    }
    
    private ThreadPoolManager() {
        int num = Runtime.getRuntime().availableProcessors();
        Log.d(TAG,"availableProcessors"+num);
        // Two threads per processor: with 4 cores the pool holds 8 threads, and further
        // submissions wait in its queue.
        executor = Executors.newFixedThreadPool(num * 2);
        
    }
    
    public static ThreadPoolManager getInstance() {
        return ThreadPoolManagerHolder.INSTANCE;
    }
    
    public void addTask(ITask task) {
    	// add returns false when an equal task is already tracked, so the duplicate is dropped
    	// instead of queued.
    	if(!runningSet.add(task)){
    		Log.d(TAG, "return->"+task.getName());
    		return;
    	} else {
    		Log.d(TAG, "add  task->"+task.getName());
    		executor.submit(task);
    	}
    }
    
    public ArrayList<ITask> getRunningTask() {
        return null;
    }
    
    /**
     * 任务完成，删除
     */
    public void complete(ITask task) {
    	Log.d(TAG, "runningSet removed->"+task.getName());
        runningSet.remove(task);
        if(task != null){
        	task.cancel();
        	task.released();
        }
    }
    
    /**
     * 删除任务
     */
    private void cancelTask(ITask task) {
    	if(task != null){
    		task.cancel();
    		runningSet.remove(task);
    	}
    }
    
    public void cancelTask(String name) {
        ITask found = null;
        // Iterating a synchronized set needs a lock on the set itself; the cancel happens after
        // that lock is released.
        synchronized (runningSet) {
            Iterator<ITask> iter = runningSet.iterator();
            for (; iter.hasNext();) {
                ITask task = iter.next();
                if (task.getState() == ITask.RUNNING && task.getName().equals(name)) {
                    found = task;
                    break;
                }
            }
        }
        cancelTask(found);
    }
    
    public void close() {
        executor.shutdown();
    }
    
	public void executeTask(Runnable run) {
		// Bypasses the running set, so these jobs are neither deduplicated nor cancellable by
		// name.
		executor.submit(run);
	}
}
