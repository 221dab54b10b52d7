// Stand-in for the host runtime (the game runtime that loads this extension): not the runtime itself.
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import Objects.CExtension;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;

/** Base of an extension that shows an Android view in the app's control view. */
public abstract class CRunViewExtension {
	public CExtension ho;
	public CRun rh;
	private View view;

	/** Puts the view into the control view at the object's place and size. */
	public void setView(View v) {
		view = v;
		if (v != null) ho.hoAdRunHeader.rhApp.controlView.addView(v, layoutParams());
	}

	/** The host keeps the view at the object's place and size each frame. */
	public void updateLayout() {
		if (view != null && view.getParent() != null) view.setLayoutParams(layoutParams());
	}

	private FrameLayout.LayoutParams layoutParams() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ho.hoImgWidth, ho.hoImgHeight);
		params.leftMargin = ho.hoX;
		params.topMargin = ho.hoY;
		return params;
	}

	/** True when every wanted permission is granted. */
	public boolean verifyResponseApi23(String[] permissions, HashMap<String, String> wanted) {
		return MMFRuntime.inst.verifyOkPermissionsApi23(wanted);
	}

	public void destroyRunObject(boolean bFast) {
	}

	public void pauseRunObject() {
	}

	public void continueRunObject() {
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
			List<Integer> permissionsReturned) {
	}

	public abstract void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version);

	public abstract int getNumberOfConditions();

	public abstract boolean condition(int num, CCndExtension cnd);

	public abstract void action(int num, CActExtension act);

	public abstract CValue expression(int num);
}
