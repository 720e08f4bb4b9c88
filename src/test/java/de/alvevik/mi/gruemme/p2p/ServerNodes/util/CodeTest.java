/*
 * Checks that Code.getCode reads the first number of a header, even after leading spaces, and
 * gives -1 for null, empty or text-first lines.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodeTest {

	@Test
	public void theCodeIsTheFirstNumberOfAHeader() {
		assertEquals(208, Code.getCode("  208 Node in Cluster registered P2PSN/0.1"));
		assertEquals(222, Code.getCode(Code.getHeader(222)));
		assertEquals(-1, Code.getCode(null));
		assertEquals(-1, Code.getCode(""));
		assertEquals(-1, Code.getCode("OK 1"));
	}
}
