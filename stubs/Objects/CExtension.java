// Stand-in for the host runtime (the game runtime that loads this extension): not the runtime itself.
package Objects;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import Extensions.CRunViewExtension;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Services.CBinaryFile;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The object on the frame that holds an extension: its place and size, its events and its calls. */
public class CExtension {
	public int hoX;
	public int hoY;
	public int hoImgWidth;
	public int hoImgHeight;
	public final CRun hoAdRunHeader;
	public final CRunViewExtension ext;
	private final ConcurrentLinkedQueue<Integer> events = new ConcurrentLinkedQueue<Integer>();
	private final ArrayDeque<CValue> expParams = new ArrayDeque<CValue>();

	public CExtension(CRun rh, CRunViewExtension ext) {
		hoAdRunHeader = rh;
		this.ext = ext;
		ext.ho = this;
		ext.rh = rh;
		rh.rhObjects.add(this);
	}

	/** Creates the extension from the object's stored properties. */
	public void create(byte[] properties) {
		ext.createRunView(new CBinaryFile(properties), new CCreateObjectInfo(), 0);
	}

	public void destroy() {
		ext.destroyRunObject(false);
		hoAdRunHeader.rhObjects.remove(this);
	}

	public Context getControlsContext() {
		return hoAdRunHeader.rhApp;
	}

	public void setWidth(int width) {
		hoImgWidth = width;
	}

	public void setHeight(int height) {
		hoImgHeight = height;
	}

	/** From any thread: the condition is evaluated on the next frame. */
	public void pushEvent(int code, int param) {
		events.add(code);
	}

	/** The next parameter of the expression being evaluated. */
	public CValue getExpParam() {
		return expParams.poll();
	}

	/** Runs an action with its evaluated parameters (String, or a number). */
	public void action(int num, Object... params) {
		ext.action(num, new CActExtension(params));
	}

	/** Evaluates an expression with its parameters (String, or a number). */
	public CValue expression(int num, Object... params) {
		expParams.clear();
		for (Object param : params) {
			if (param instanceof String) expParams.add(new CValue((String) param));
			else if (param instanceof Integer) expParams.add(new CValue((Integer) param));
			else expParams.add(new CValue(((Number) param).doubleValue()));
		}
		return ext.expression(num);
	}

	/** One frame: the condition of each pushed event is evaluated, and the view laid out. Returns the conditions that were true. */
	public List<Integer> frame() {
		List<Integer> fired = new ArrayList<Integer>();
		Integer code;
		while ((code = events.poll()) != null) {
			if (ext.condition(code, new CCndExtension())) fired.add(code);
		}
		ext.updateLayout();
		return fired;
	}
}
