/* Stand-in for the link to a Mathematica kernel (com.wolfram.jlink); this link never connects. */
package com.wolfram.jlink;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Link to a kernel that never connects: the expression sent piece by piece is built up,
 * and endPacket prints it as one line on standard output. No answer comes back.
 */
public class KernelLink {
	/** Token type announcing a function whose head and argument count follow. */
	private static final int TOKEN_FUNCTION = 70;

	/** A node of the expression being sent: an atom, or a head with its arguments. */
	private static class Expr {
		String m_atom;
		Expr m_head;
		boolean m_bHeadPending;
		int m_numArgs = -1;
		final ArrayList<Expr> m_args = new ArrayList<>();

		boolean isComplete() {
			return m_atom != null || !m_bHeadPending && m_args.size() == m_numArgs;
		}
		void write(StringBuilder sb) {
			if (m_atom != null) {
				sb.append(m_atom);
				return;
			}
			m_head.write(sb);
			sb.append('[');
			for (int i = 0; i < m_args.size(); i++) {
				if (i > 0)
					sb.append(", ");
				m_args.get(i).write(sb);
			}
			sb.append(']');
		}
	}

	private Expr m_root;
	/** Compound expressions still waiting for their head or arguments, innermost first. */
	private final ArrayDeque<Expr> m_open = new ArrayDeque<>();

	/** Send a function with the given head symbol; its argCount arguments follow. */
	public void putFunction(String head, int argCount) throws MathLinkException {
		Expr e = new Expr();
		e.m_head = atom(head);
		e.m_numArgs = argCount;
		attach(e);
	}
	/** Announce the type of the next expression; a function's argument count and head follow. */
	public void putNext(int type) throws MathLinkException {
		if (type != TOKEN_FUNCTION)
			return;
		Expr e = new Expr();
		e.m_bHeadPending = true;
		attach(e);
	}
	/** Set the argument count of the function announced by putNext. */
	public void putArgCount(int argCount) throws MathLinkException {
		Expr e = m_open.peek();
		if (e == null || e.m_numArgs >= 0)
			throw new MathLinkException("no function waiting for its argument count");
		e.m_numArgs = argCount;
	}
	/** Send an atom: a string, a number, a boolean, or a reference to a Java object. */
	public void put(Object obj) throws MathLinkException {
		String s;
		if (obj == null)
			s = "Null";
		else if (obj instanceof String)
			s = quote((String) obj);
		else if (obj instanceof Boolean)
			s = ((Boolean) obj).booleanValue() ? "True" : "False";
		else if (obj instanceof Number)
			s = obj.toString().replace("E", "*^");
		else
			s = "JavaObject[" + obj.getClass().getName() + "]";
		attach(atom(s));
	}
	/** End the packet: print the sent expression as one line. */
	public void endPacket() throws MathLinkException {
		if (m_root == null || !m_open.isEmpty())
			throw new MathLinkException("packet ended before its expression was complete");
		StringBuilder sb = new StringBuilder();
		m_root.write(sb);
		m_root = null;
		System.out.println(sb);
	}
	/** Read and drop the answer to the last packet; no kernel sends one. */
	public void discardAnswer() throws MathLinkException {
	}
	/** Clear the error state of the link; return true if the link may be used again. */
	public boolean clearError() {
		return true;
	}
	/** Drop what was sent of the current packet. */
	public void newPacket() {
		m_root = null;
		m_open.clear();
	}

	private static Expr atom(String s) {
		Expr e = new Expr();
		e.m_atom = s;
		return e;
	}
	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c == '\n')
				sb.append("\\n");
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}
	/** Put the expression where the packet waits for one: the head or next argument of the innermost open function. */
	private void attach(Expr e) throws MathLinkException {
		Expr parent = m_open.peek();
		if (parent == null) {
			if (m_root != null)
				throw new MathLinkException("expression sent after the packet's expression was complete");
			m_root = e;
		} else if (parent.m_bHeadPending) {
			parent.m_head = e;
			parent.m_bHeadPending = false;
		} else {
			if (parent.m_numArgs < 0)
				throw new MathLinkException("argument sent before the function's argument count");
			parent.m_args.add(e);
		}
		if (!e.isComplete())
			m_open.push(e);
		while (!m_open.isEmpty() && m_open.peek().isComplete())
			m_open.pop();
	}
}
