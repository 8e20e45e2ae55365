/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package cn.com.bradenia.ihouse.SQLite;

public class SQLiteException extends Exception {

	public SQLiteException(String message) {
		super(message);
	}

}
