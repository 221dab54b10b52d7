// Stand-in for the host runtime (the game runtime that loads this extension): not the runtime itself.
package Expressions;

/** A value of an expression: an int, a double or a string. */
public class CValue {
	private Object value;

	public CValue(int value) {
		forceInt(value);
	}

	public CValue(double value) {
		forceDouble(value);
	}

	public CValue(String value) {
		forceString(value);
	}

	public void forceInt(int value) {
		this.value = value;
	}

	public void forceDouble(double value) {
		this.value = value;
	}

	public void forceString(String value) {
		this.value = value;
	}

	public int getInt() {
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt((String) value);
	}

	public double getDouble() {
		return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble((String) value);
	}

	public String getString() {
		return value instanceof String || value == null ? (String) value : String.valueOf(value);
	}
}
