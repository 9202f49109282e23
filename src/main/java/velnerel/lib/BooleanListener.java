/*
 * Callback interface whose single method receives the new state when a boolean setting is toggled.
 */
package velnerel.lib;

public abstract interface BooleanListener {
	public abstract void onToggled(boolean enabled);
}
