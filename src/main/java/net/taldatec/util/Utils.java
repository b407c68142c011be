package net.taldatec.util;

public class Utils {

	/** Liefert a, wenn es nicht null ist, sonst b */
	public static <T> T coalesce(T a, T b) {
		return a != null ? a : b;
	}

	/** Vergleich, bei dem auch null-Werte erlaubt sind */
	public static boolean equals(Object a, Object b) {
		// Two nulls count as equal, and null never equals a non-null value. Otherwise a's own
		// equals decides.
		if (a == null)
			return b == null;
		return a.equals(b);
	}
}
