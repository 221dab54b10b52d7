// Stand-in for the host runtime (the game runtime that loads this extension): not the runtime itself.
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The object's stored properties, read in order, little-endian. */
public class CBinaryFile {
	private final ByteBuffer data;

	public CBinaryFile(byte[] bytes) {
		data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public short readShort() {
		return data.getShort();
	}

	public int readInt() {
		return data.getInt();
	}
}
