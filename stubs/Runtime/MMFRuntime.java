// Stand-in for the host runtime (the game runtime that loads this extension): not the runtime itself.
package Runtime;

import Objects.CExtension;
import RunLoop.CRun;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The app's activity: it shows the frame's control view and asks Android for the extensions' permissions. */
public class MMFRuntime extends Activity {
	public static MMFRuntime inst;
	public static int deviceApi = Build.VERSION.SDK_INT;
	public static int targetApi;

	private static final int PERMISSIONS_REQUEST = 1;

	public FrameLayout controlView;
	public CRun run;
	private final HashMap<String, String> permissionsWanted = new HashMap<String, String>();
	private final List<Integer> permissionsCodes = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inst = this;
		targetApi = getApplicationInfo().targetSdkVersion;
		controlView = new FrameLayout(this);
		setContentView(controlView);
		run = new CRun(this);
	}

	/** True when every permission named by a key is granted. */
	public boolean verifyOkPermissionsApi23(HashMap<String, String> permissions) {
		for (String permission : permissions.keySet()) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
		}
		return true;
	}

	/** Keeps an extension's request until the permissions are asked for. */
	public void pushForPermissions(HashMap<String, String> permissions, int code) {
		permissionsWanted.putAll(permissions);
		if (!permissionsCodes.contains(code)) permissionsCodes.add(code);
	}

	/** Asks Android for the kept permissions. */
	public void askForPermissionsApi23() {
		if (!permissionsWanted.isEmpty()) {
			requestPermissions(permissionsWanted.keySet().toArray(new String[0]), PERMISSIONS_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		List<Integer> answered = new ArrayList<Integer>(permissionsCodes);
		permissionsWanted.clear();
		permissionsCodes.clear();
		for (CExtension ho : new ArrayList<CExtension>(run.rhObjects)) {
			ho.ext.onRequestPermissionsResult(requestCode, permissions, grantResults, answered);
		}
	}
}
