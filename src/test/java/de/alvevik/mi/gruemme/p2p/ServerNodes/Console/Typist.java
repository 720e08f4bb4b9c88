package de.alvevik.mi.gruemme.p2p.ServerNodes.Console;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * Types lines into a console through the command map that the console builds, and returns what
 * the command printed.
 */
public class Typist {
	private final Console console;

	public Typist(Console console) {
		this.console = console;
	}

	public String type(String line) {
		String[] toks = line.trim().split("\\s+");
		return printed(() -> console.commands.get(toks[0]).execute(Arrays.copyOfRange(toks, 1, toks.length)));
	}

	/** Runs the action and returns what it printed, which is also passed on to standard output. */
	public static String printed(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		out.print(buffer);
		return buffer.toString();
	}
}
