package com.dorroren.management.db.migrate.console;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Shows the prompt and reads one line from System.in for ConsoleInput. At a console it waits for
 * input without blocking in read(), so a cancelled task (time-out) stops and leaves the next line
 * to the next reader; input that is piped in is read at once, as its end shows only in read().
 * Bytes are read one at a time so nothing beyond the line is consumed.
 * Returns null when cancelled or at the end of the input.
 */
public class ConsoleInputReadTask implements Callable<String> {
	private final String prompt;

	public ConsoleInputReadTask(String prompt) {
		this.prompt = prompt;
	}

	public String call() throws IOException {
		System.out.print(prompt);
		System.out.flush();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try {
			while (System.console() != null && System.in.available() == 0) {
				Thread.sleep(200);
			}
		} catch (InterruptedException e) {
			return null;
		}
		int b;
		while ((b = System.in.read()) != -1 && b != '\n') {
			line.write(b);
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		String s = line.toString();
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}
}
