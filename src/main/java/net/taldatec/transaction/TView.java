package net.taldatec.transaction;

/**
 * Liefert die Zeilen einer Sicht einzeln
 */
public abstract class TView extends AsyncTransaction {
	private static final long serialVersionUID = 1L;

	/**
	 * The row class is named as a string, not as a Class object.
	 */
	public abstract String getRowClassName();
}
