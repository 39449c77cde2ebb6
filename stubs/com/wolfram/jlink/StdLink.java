/* Stand-in for the link to a Mathematica kernel (com.wolfram.jlink); this link never connects. */
package com.wolfram.jlink;

/** The link back to the kernel that called into Java; here one link that prints what it is sent. */
public class StdLink {
	private static final KernelLink m_link = new KernelLink();

	/** The link to the kernel: it prints each evaluation it is sent on standard output. */
	public static KernelLink getLink() {
		return m_link;
	}
	/** Ask the kernel for the right to send; there is no kernel to wait for. */
	public static void requestTransaction() {
	}
}
