package com.dorroren.perf;

import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-thread timers: start(name)/stop(name) add up the time spent in each named step of the current thread, and
 * logLine() logs and resets them. All instances share the thread's timers, so the step that calls logLine
 * (e.g. StoreEmail.handlePUT) reports the steps of the engines it called too.
 */
public class Performance {

	private static final MNLogger log = MNLoggerImpl.getMNLogger(Performance.class);

	/** Per step: start time (ns, 0 when stopped), total ns, count. */
	private static final ThreadLocal<Map<String, long[]>> timers = new ThreadLocal<Map<String, long[]>>() {
		@Override
		protected Map<String, long[]> initialValue() {
			return new LinkedHashMap<String, long[]>();
		}
	};

	private Performance() {
	}

	public static Performance createInstance() {
		return new Performance();
	}

	/**
	 * Starting a step that is already running discards its open interval.
	 */
	public void start(String name) {
		long[] t = timers.get().get(name);
		if (t == null) {
			t = new long[3];
			timers.get().put(name, t);
		}
		t[0] = System.nanoTime();
	}

	/**
	 * A stop without a matching start is ignored, so the count is the number of start/stop pairs.
	 */
	public void stop(String name) {
		long[] t = timers.get().get(name);
		if (t == null || t[0] == 0) {
			return;
		}
		t[1] += System.nanoTime() - t[0];
		t[2]++;
		t[0] = 0;
	}

	/** Logs "step=ms/count" for each step this thread timed since the last logLine, and resets the timers. */
	public void logLine() {
		Map<String, long[]> m = timers.get();
		if (m.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder("PERF[").append(Thread.currentThread().getName()).append("]");
		for (Map.Entry<String, long[]> e : m.entrySet()) {
			long[] t = e.getValue();
			// Milliseconds are truncated. Two intervals totalling 3,500,000 ns log as
			// "name=3ms/2".
			sb.append(' ').append(e.getKey()).append('=').append(t[1] / 1000000L).append("ms/").append(t[2]);
		}
		// Also drops any timer still running, so its next stop is ignored.
		m.clear();
		log.info(sb.toString());
	}
}
