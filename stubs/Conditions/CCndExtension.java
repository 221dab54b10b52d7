// Stand-in for the host runtime (the game runtime that loads this extension): not the runtime itself.
package Conditions;

/** The condition being evaluated; this extension's conditions take no parameters. */
public class CCndExtension {
}
