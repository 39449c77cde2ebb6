/* Stand-in for the core library's (jv.*) scrolling list; written from jvx's callers. */
package jv.objectGui;

import java.awt.List;

/** Scrolling list of item names with single or multiple selection. */
public class PsList extends List {
	/** List showing the number of rows, with several items selectable if the flag is set. */
	public PsList(int rows, boolean multipleMode) {
		super(rows, multipleMode);
	}
}
