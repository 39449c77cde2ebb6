/* Stand-in for the core library's (jv.*) base of module resources; written from jvx.rsrc.PsResource. */
package jv.object;

/** Table of texts of a module: pairs of id and text, ended by the id "???". */
public abstract class PsResource {
	public abstract String[] getMessages();
}
