/*
 * Runs up to four background threads, one per log source: the main, radio and events logcat
 * buffers plus a device node for traces. Each thread pipes a shell command's output into a
 * LogWriter that appends to a size-capped, rotated file under LOG_PATH. onStartCommand reads
 * SharedPreferences to start, reuse or stop each thread, and stops the service when none is
 * enabled. Each thread broadcasts LOG_STARTED or LOG_STOPED under LOG_BROADCAST_KEY on its own
 * action, and only the main thread has a WatchDog that restarts a stalled command.
 */
package com.normetix.utils.log;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogService extends Service {
	private static final String TAG = LogService.class.getSimpleName();
	private static final boolean DEBUG = true;

	public static final String LOG_BROADCAST_KEY = "log_broadcast";
	public static final String PREF_LOG_MAIN = "log_main";
	public static final String PREF_LOG_MAIN_FILTER_PACKET = "log_main_filter_packet";
	public static final String PREF_LOG_RADIO = "log_radio";
	public static final String PREF_LOG_EVENTS = "log_events";
	public static final String PREF_LOG_TRACES = "log_traces";

	/**
	 * The leading space separates this spec from the command when appended; with " *:S" after it,
	 * logcat keeps only that tag and silences every other.
	 */
	public static final String PACKET_NAME = " com.ixsarex.pnas:*";

	public static final boolean DEFAULT_LOG_MAIN = true;
	public static final boolean DEFAULT_LOG_MAIN_FILTER_PACKET = false;
	public static final boolean DEFAULT_LOG_RADIO = true;
	public static final boolean DEFAULT_LOG_EVENTS = true;
	public static final boolean DEFAULT_LOG_TRACES = false;
	public static final int LOG_STOPED = 0;
	public static final int LOG_STARTED = 1;
	/**
	 * 1000*60*1 + 1000*15 = 75000 ms, the longest a single read on the main stream may block
	 * before the thread restarts its command.
	 */
	public final static long WATCHDOG_TIMEOUT = 1000 * 60 * 1 + 1000 * 15;

	public final static String LOG_PATH = Environment
			.getExternalStorageDirectory() + "/IXSAREX/log/";
	public static final String LOG_FILE_NAME_MAIN = "main.txt";
	public static final String LOG_FILE_NAME_RADIO = "radio.txt";
	public static final String LOG_FILE_NAME_EVENTS = "events.txt";
	public static final String LOG_FILE_NAME_TRACES = "traces.txt";
	public static final String LOG_MAIN_BROADCAST = "com.ixsarex.ue.log.main";
	public static final String LOG_RADIO_BROADCAST = "com.ixsarex.ue.log.radio";
	public static final String LOG_EVENTS_BROADCAST = "com.ixsarex.ue.log.events";
	public static final String LOG_TRACES_BROADCAST = "com.ixsarex.ue.log.traces";

	public static final int LOG_FILE_MAX_NUMBER = 3;
	public static final long LOG_FILE_MAX_SIZE = 1024 * 1024 * 3;
	public static final long LOG_REBUILD_SLEEP_TIME = 100;

	public static final String LOG_COMMAND_MAIN = "logcat -v time -b main";
	public static final String LOG_COMMAND_RADIO = "logcat -v time -b radio";
	public static final String LOG_COMMAND_EVENTS = "logcat -v time -b events";
	public static final String LOG_COMMAND_TRACES = "cat /dev/ttyUSB2-2";

	private List<LogWriter> mainLogWriters = new ArrayList<LogWriter>();
	private List<LogWriter> radioLogWriters = new ArrayList<LogWriter>();
	private List<LogWriter> eventsLogWriters = new ArrayList<LogWriter>();
	private List<LogWriter> tracesLogWriters = new ArrayList<LogWriter>();

	/**
	 * Slots 0 to 3 hold the main, radio, events and traces threads; they are static, so like
	 * mFilter they outlive one service instance within the process.
	 */
	private static LogThread[] logThread = new LogThread[4];
	private static boolean mFilter = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		if (DEBUG)
			Log.d(TAG, "Log service onCreate");
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(LogService.this);
		mFilter = sp.getBoolean(PREF_LOG_MAIN_FILTER_PACKET,
				DEFAULT_LOG_MAIN_FILTER_PACKET);

		// Each writer gets a null filter, so its write passes bytes straight to the file without
		// line splitting, and isEnable accepts it for any preferences.
		mainLogWriters
				.add(new LogWriter(LOG_PATH + LOG_FILE_NAME_MAIN, null) {
					@Override
					public boolean isEnable(SharedPreferences sp) {
						return true;
					}
				});
		radioLogWriters
				.add(new LogWriter(LOG_PATH + LOG_FILE_NAME_RADIO, null) {
					@Override
					public boolean isEnable(SharedPreferences sp) {
						return true;
					}
				});
		eventsLogWriters
				.add(new LogWriter(LOG_PATH + LOG_FILE_NAME_EVENTS, null) {
					@Override
					public boolean isEnable(SharedPreferences sp) {
						return true;
					}
				});
		tracesLogWriters
				.add(new LogWriter(LOG_PATH + LOG_FILE_NAME_TRACES, null) {
					@Override
					public boolean isEnable(SharedPreferences sp) {
						return true;
					}
				});
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (DEBUG)
			Log.d(TAG, "Log service onStartCommand");
		// Stays true only when all four sources are disabled, in which case the service stops
		// itself after tearing them down.
		boolean stop = true;
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(LogService.this);
		boolean filter = sp.getBoolean(PREF_LOG_MAIN_FILTER_PACKET,
				DEFAULT_LOG_MAIN_FILTER_PACKET);
		boolean enable = sp.getBoolean(PREF_LOG_MAIN,
				DEFAULT_LOG_MAIN) || filter;
		if (enable) {
			// The logcat command depends on the filter, so a changed setting needs a new process,
			// not just a running thread.
			if (logThread[0] == null || mFilter != filter) {// 需要重建
				destroyLogThread(0);
				List<LogWriter> logWriterList = new ArrayList<LogService.LogWriter>();
				for (LogWriter logWriter : mainLogWriters) {
					if (logWriter.isEnable(sp)) {
						logWriterList.add(logWriter);
					}
				}
				String logCommand = LOG_COMMAND_MAIN;
				if (filter) {
					logCommand += PACKET_NAME + " *:S";
				}
				logThread[0] = new LogThread(logCommand, logWriterList,
						LOG_MAIN_BROADCAST, WATCHDOG_TIMEOUT);
				logThread[0].setName("Log Server " + logCommand);
				logThread[0].start();
			} else {// 复用
				// When reusing the running thread, LOG_STARTED is announced again so receivers
				// learn the state on every start command.
				sendBroadCast(LOG_MAIN_BROADCAST, LOG_STARTED);
			}
			mFilter = filter;
			stop = false;
		} else {
			destroyLogThread(0);
		}
		enable = sp.getBoolean(PREF_LOG_RADIO, DEFAULT_LOG_RADIO);
		if (enable) {
			if (logThread[1] == null) {
				String logCommand = LOG_COMMAND_RADIO;
				List<LogWriter> logWriterList = new ArrayList<LogService.LogWriter>();
				for (LogWriter logWriter : radioLogWriters) {
					if (logWriter.isEnable(sp)) {
						logWriterList.add(logWriter);
					}
				}
				logThread[1] = new LogThread(logCommand, logWriterList,
						LOG_RADIO_BROADCAST, 0);
				logThread[1].setName("Log Server " + logCommand);
				logThread[1].start();
			} else {
				sendBroadCast(LOG_RADIO_BROADCAST, LOG_STARTED);
			}
			stop = false;
		} else {
			destroyLogThread(1);
		}
		enable = sp.getBoolean(PREF_LOG_EVENTS, DEFAULT_LOG_EVENTS);
		if (enable) {
			if (logThread[2] == null) {
				String logCommand = LOG_COMMAND_EVENTS;
				List<LogWriter> logWriterList = new ArrayList<LogService.LogWriter>();
				for (LogWriter logWriter : eventsLogWriters) {
					if (logWriter.isEnable(sp)) {
						logWriterList.add(logWriter);
					}
				}
				logThread[2] = new LogThread(logCommand, logWriterList,
						LOG_EVENTS_BROADCAST, 0);
				logThread[2].setName("Log Server " + logCommand);
				logThread[2].start();
			} else {
				sendBroadCast(LOG_EVENTS_BROADCAST, LOG_STARTED);
			}
			stop = false;
		} else {
			destroyLogThread(2);
		}
		enable = sp.getBoolean(PREF_LOG_TRACES, DEFAULT_LOG_TRACES);
		if (enable) {
			if (logThread[3] == null) {
				String logCommand = LOG_COMMAND_TRACES;
				if (logCommand != null) {
					List<LogWriter> logWriterList = new ArrayList<LogService.LogWriter>();
					for (LogWriter logWriter : tracesLogWriters) {
						if (logWriter.isEnable(sp)) {
							logWriterList.add(logWriter);
						}
					}
					logThread[3] = new LogThread(logCommand, logWriterList,
							LOG_TRACES_BROADCAST, 0);
					logThread[3].setName("Log Server " + logCommand);
					logThread[3].start();
				} else {
					destroyLogThread(3);
				}
			} else {
				sendBroadCast(LOG_TRACES_BROADCAST, LOG_STARTED);
			}
			stop = false;
		} else {
			destroyLogThread(3);
		}
		if (stop) {
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (DEBUG)
			Log.d(TAG, "Log service onDestroy");
		destroyLogThread();
		super.onDestroy();
	}

	private void destroyLogThread() {
		for (int i = 0, length = logThread.length; i < length; i++) {
			destroyLogThread(i);
		}
	}

	/**
	 * When a thread exists, running is cleared before interrupt so its loop exits instead of
	 * restarting, and the thread broadcasts LOG_STOPED itself; with no thread, the broadcast is
	 * sent here so receivers still see a stopped state.
	 */
	private void destroyLogThread(int index) {
		if (logThread[index] != null) {
			LogThread thread = logThread[index];
			thread.running = false;
			thread.interrupt();
			logThread[index] = null;
			if (DEBUG)
				Log.d(TAG, "log thread destroy : " + index);
		} else {
			switch (index) {
			case 0:
				sendBroadCast(LOG_MAIN_BROADCAST, LOG_STOPED);
				break;
			case 1:
				sendBroadCast(LOG_RADIO_BROADCAST, LOG_STOPED);
				break;
			case 2:
				sendBroadCast(LOG_EVENTS_BROADCAST, LOG_STOPED);
				break;
			case 3:
				sendBroadCast(LOG_TRACES_BROADCAST, LOG_STOPED);
				break;
			}
		}
	}

	/**
	 * Appends one source's output to path, starting a fresh file after LOG_FILE_MAX_SIZE bytes and
	 * keeping rolled copies as path_1 to path_3; with a filter it splits the stream into lines and
	 * keeps matching ones.
	 */
	private abstract class LogWriter {
		private int writeOffet = 0;
		private String path;
		FileOutputStream out = null;
		private byte[] filter;
		private byte[] buffer;
		private int bufOffset = 0;
		private byte[] wrap = String.valueOf('\n').getBytes();

		public abstract boolean isEnable(SharedPreferences sp);

		public LogWriter(String path, String filter) {
			super();
			this.path = path;
			if (filter != null) {
				this.filter = filter.getBytes();
				buffer = new byte[LogThread.INPUT_BUFFER_SIZE];
			}
		}

		/**
		 * Called from the reading thread for each chunk; a line may span chunks, so the tail after
		 * the last newline is kept in buffer and prefixed to the first line of the next chunk.
		 */
		public synchronized void write(byte[] buf, int len, boolean initWoker) {
			if (filter == null) {
				write(buf, 0, len);
				return;
			}
			int offset = 0, index = 0;
			// A new process means the carried tail belongs to dead output, so it is dropped.
			if (initWoker) {
				bufOffset = 0;
			}
			// index returns the position just past the newline, so each written line includes its
			// newline.
			if ((index = ArrayUtils.index(buf, offset, len, wrap, 0, wrap.length)) != -1) {// 本次包含\n
				if (bufOffset > 0) {// 拼接上一包剩余内容后整行写出
					fillBuffer(buf, offset, index - offset);
					writeLine(buffer, 0, bufOffset);
					bufOffset=0;
				} else {
					writeLine(buf, offset, index - offset);
				}
				offset = index;
				while (offset < len
						&& (index = ArrayUtils.index(buf, offset, len - offset,
								wrap, 0, wrap.length)) != -1) {
					writeLine(buf, offset, index - offset);
					offset = index;
				}
				if (offset < len) {// 本次包缓存剩余未处理内容
					fillBuffer(buf, offset, len - offset);
				}
			} else {// 本次不包含\n，数据沿用至下一包一起处理
				fillBuffer(buf, offset, len);
			}
		}

		/**
		 * Keeps a line only if filter appears exactly 21 bytes after the line start, since the
		 * search window is filter.length wide; a window running past the end of buf counts as no
		 * match.
		 */
		private void writeLine(byte[] buf, int index, int length) {
			// 跳过时间和日志级别前缀，从标签处开始匹配
			if (ArrayUtils.index(buf, index + 21, filter.length, filter, 0,
					filter.length) != -1) {
				write(buf, index, length);
			}
		}

		/**
		 * Grows buffer to exactly bufOffset + length when the tail will not fit, then appends it;
		 * e.g. 8192 bytes held plus 100 new gives an 8292-byte buffer.
		 */
		private void fillBuffer(byte[] buf, int index, int length) {
			int newdataEnd = length + bufOffset;
			if (newdataEnd > buffer.length) {// 扩容
				buffer = Arrays.copyOf(buffer, bufOffset + length);
			}
			System.arraycopy(buf, index, buffer, bufOffset, length);
			bufOffset = newdataEnd;
		}

		private void write(byte[] buf, int index, int length) {
			// Once the count reaches the cap, close the stream so the reopen below rolls the full
			// file.
			if (writeOffet >= LOG_FILE_MAX_SIZE) {
				if (out != null) {
					try {
						out.flush();
					} catch (Exception e) {
					}
					try {
						out.close();
					} catch (Exception e) {
					}
					out = null;
				}
			}
			if (out == null) {
				out = createLogFileOutputStream();
				// If the file cannot be opened, this chunk is dropped after a short pause, and the
				// next call tries again.
				if (out == null) {
					try {
						Thread.sleep(LOG_REBUILD_SLEEP_TIME);
					} catch (Exception e) {
					}
					return;
				}
			}
			try {
				out.write(buf, index, length);
				out.flush();
				writeOffet += length;
			} catch (Exception e) {
				try {
					out.close();
				} catch (Exception e1) {
				}
				out = null;
			}
		}

		public synchronized void close() {
			if (out != null) {
				try {
					out.flush();
				} catch (IOException e) {
				}
				try {
					out.close();
				} catch (IOException e) {
				}
				out = null;
			}
		}

		/**
		 * Resets writeOffet and returns null if the directory or stream cannot be made; an
		 * existing file under the cap is appended to, while one at or over it is rolled and
		 * replaced.
		 */
		private FileOutputStream createLogFileOutputStream() {
			FileOutputStream out = null;
			File file = new File(path);
			File dirFile = file.getParentFile();
			boolean append = false;
			writeOffet = 0;
			if (!dirFile.exists() && !dirFile.mkdirs()) {
				out = null;
			} else {// 文件夹存在
				if (file.exists()) {// 文件存在
					if (file.length() >= LOG_FILE_MAX_SIZE) {
						rollFile();// 轮询记录创建新文件
						append = false;
					} else {
						writeOffet += file.length();
						append = true;
					}
				}
				try {
					out = new FileOutputStream(file, append);
				} catch (FileNotFoundException e) {
				} catch (Exception e) {
				}
			}
			return out;
		}

		/**
		 * Shifts backups from the oldest down: with LOG_FILE_MAX_NUMBER 3, path_3 is deleted,
		 * path_2 becomes path_3, path_1 becomes path_2, and after the loop next is path_1, so the
		 * live file becomes path_1.
		 */
		private void rollFile() {
			File previous = new File(path);
			File next = null;
			for (int i = LOG_FILE_MAX_NUMBER + 1; --i > 0;) {
				next = new File(path + "_" + i);
				if (next.exists()) {
					if (i == LOG_FILE_MAX_NUMBER) {
						next.delete();// 删除最老文件
					} else {
						next.renameTo(previous);
					}
				}
				previous = next;
			}
			File file = new File(path);
			file.renameTo(next);
		}
	}

	private void sendBroadCast(String action, int start) {
		Intent intent = new Intent(action);
		intent.putExtra(LOG_BROADCAST_KEY, start);
		sendBroadcast(intent);
	}

	/**
	 * Runs one shell command and fans its output to the writers, restarting the command when the
	 * stream ends or fails while running is still set.
	 */
	private class LogThread extends Thread implements
			WatchDog.TimerListener {
		public static final int INPUT_BUFFER_SIZE = 8192;
		volatile boolean running = true;
		private String logCommand;
		List<LogWriter> writerList;
		private String broadcast;
		/**
		 * True for the first chunk after the process starts or restarts, telling writers to drop
		 * any carried partial line.
		 */
		volatile boolean processInit = true;
		Process process = null;
		InputStream in = null;
		private WatchDog watchDog;

		public LogThread(String logCommand, List<LogWriter> writerList,
				String broadcast, long watchdogTimeout) {
			super();
			this.logCommand = logCommand;
			this.writerList = writerList;
			this.broadcast = broadcast;
			if(watchdogTimeout>0){
				watchDog = new WatchDog(watchdogTimeout, this);
			}
		}

		@Override
		public void run() {
			if (DEBUG)
				Log.d(TAG, getName() + " start");
			try {
				process = Runtime.getRuntime().exec(logCommand);
				in = process.getInputStream();
				sendBroadCast(broadcast, LOG_STARTED);// 开启成功
				byte[] buffer = new byte[INPUT_BUFFER_SIZE];
				while (running && true) {
					final int bytesRead;
					try {
						// The watchdog is armed only around the blocking read; if it fires,
						// onTimeout closes the stream, which ends the read and leads to a restart
						// below.
						if (watchDog != null) {
							watchDog.start();
						}
						bytesRead = in.read(buffer);
						if (watchDog != null) {
							watchDog.stop();
						}
						// Checked after the read because destroyLogThread unblocks it by closing
						// the stream.
						if (running == false) {
							break;
						}
						if (bytesRead < 0) {
							throw new IOException("end of stream");
						}
					} catch (Exception e) {
						// Only while still running: replace the process, mark the next chunk as
						// fresh, and pause LOG_REBUILD_SLEEP_TIME ms so a command that keeps
						// failing does not spin.
						if (running) {
							try {
								process.destroy();
								process = Runtime.getRuntime().exec(logCommand);
								in = process.getInputStream();
								processInit = true;
							} catch (Exception e2) {
							}
							try {
								Thread.sleep(LOG_REBUILD_SLEEP_TIME);
							} catch (Exception e2) {
							}
						}
						continue;
					}
					if (bytesRead > 0) {
						write(buffer, bytesRead, processInit);
						processInit = false;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (process != null) {
					try {
						process.destroy();
					} catch (Exception e) {
					}
				}
				closeWriter();
				if (watchDog != null) {
					watchDog.halt();
				}
			}
			sendBroadCast(broadcast, LOG_STOPED);// 终结
			if (DEBUG)
				Log.d(TAG, getName() + " stop");
		}

		@Override
		public void interrupt() {
			if (DEBUG) {
				Log.d(TAG, getName() + " interrupt");
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			closeWriter();
			if (process != null) {
				process.destroy();
			}
			super.interrupt();
		}

		private void write(byte[] buf, int len, boolean initWoker) {
			if (writerList != null) {
				for (LogWriter logWriter : writerList) {
					logWriter.write(buf, len, initWoker);
				}
			}
		}

		private void closeWriter() {
			if (writerList != null) {
				for (LogWriter logWriter : writerList) {
					logWriter.close();
				}
			}
		}

		@Override
		public void onTimeout() {
			interrupt();
		}
	}
}
