/*
 * Key/value pair of a string key and raw bytes, held in public final fields. equals follows the
 * key-first rule described at the method, and hashCode looks only at the key so it stays
 * consistent with equals.
 */
package cn.com.bradenia.ihouse.SQLite;

import java.util.Arrays;

public class ExtraInfo {
	public final String _key;
	public final byte[] _value;
	
	public ExtraInfo(String key, byte[] value) {
		this._key= key;
		// The array is stored without copying.
		this._value = value;
	}

	// key都为null时即视为相等；否则key和value都相等才相等
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExtraInfo other = (ExtraInfo) obj;
		
		if ((this._key == null) && (other._key == null)) {
		} else {
			if ((this._key == null) && (other._key != null))
				return false;
			if ((this._key != null) && (other._key == null))
				return false;
			// Keys are compared with compareTo, then values by content; a null value matches only
			// another null value.
			if (this._key.compareTo(other._key) != 0)
				return false;

			if ((this._value == null) && (other._value == null)) {
			} else {
				if ((this._value == null) && (other._value != null))
					return false;
				if ((this._value != null) && (other._value == null))
					return false;
				if (!Arrays.equals(this._value, other._value))
					return false;
			}
		}
		
		return true;
	}	

	@Override
	public int hashCode() {
		// Equal objects share a key (two null keys are equal whatever the values).
		return java.util.Objects.hashCode(_key);
	}
}
