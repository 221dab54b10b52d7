// Stand-in for the host runtime (the game runtime that loads this extension): not the runtime itself.
package RunLoop;

/** How the frame creates the object; this extension reads nothing from it. */
public class CCreateObjectInfo {
}
