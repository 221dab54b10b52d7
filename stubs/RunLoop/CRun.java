// Stand-in for the host runtime (the game runtime that loads this extension): not the runtime itself.
package RunLoop;

import Objects.CExtension;
import Runtime.MMFRuntime;

import java.util.ArrayList;
import java.util.List;

/** The running frame: the app that shows it and the objects on it. */
public class CRun {
	public final MMFRuntime rhApp;
	public final List<CExtension> rhObjects = new ArrayList<CExtension>();

	public CRun(MMFRuntime app) {
		rhApp = app;
	}
}
