// Stand-in for the host runtime (the game runtime that loads this extension): not the runtime itself.
package Actions;

import RunLoop.CRun;

/** The evaluated parameters of the action being run: strings and numbers. */
public class CActExtension {
	private final Object[] params;

	public CActExtension(Object... params) {
		this.params = params;
	}

	public String getParamExpString(CRun rhPtr, int num) {
		return (String) params[num];
	}

	public int getParamExpression(CRun rhPtr, int num) {
		return ((Number) params[num]).intValue();
	}

	public float getParamExpFloat(CRun rhPtr, int num) {
		return ((Number) params[num]).floatValue();
	}
}
