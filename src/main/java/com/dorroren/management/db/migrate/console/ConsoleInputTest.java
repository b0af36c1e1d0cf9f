/*
 * Manual console check that reads with one attempt and a five-second limit, prints each result
 * between bars so null and whitespace show, and repeats until the 1-2 numeric validator accepts
 * it.
 */
package com.dorroren.management.db.migrate.console;

import com.dorroren.management.db.migrate.shell.Migration3Utils;

import java.util.concurrent.TimeUnit;

public class ConsoleInputTest {
	public static void main(String[] args) throws InterruptedException{
		String[] args2 = { "1", "5" };
		Migration3Utils.DataValidator dv = new Migration3Utils.NumericInput(1,2);
		String prompt = "Please make a choice [" + 1 + "-" + 2 + "]:";

		ConsoleInput con = new ConsoleInput(Integer.parseInt(args2[0]), Integer.parseInt(args2[1]), TimeUnit.SECONDS);
		while(true) {
			System.out.println("Request input");
			String input = con.readLine(prompt);
			System.out.println("Got |" + input + "|");
			if(dv.validate(input))
				break;
		}
	}
}
