/* Stand-in for the core library's (jv.*) helpers of method menus; written from jvx's callers. */
package jv.objectGui;

/** Helpers of the method menus of geometries, which name their methods by menu labels. */
public class PsMethodMenu {
	/** Index of the method label in the list of labels, or -1 if it is none of them. */
	public static int getIndexOfMethod(String[] methods, String method) {
		if (methods == null || method == null)
			return -1;
		for (int i = 0; i < methods.length; i++)
			if (method.equals(methods[i]))
				return i;
		return -1;
	}
}
