/*
 * Pairs a target component with an action code and, when fired, queues that code as the target's
 * pending command.
 */
package velnerel.game.td_google;

public final class ClickAction {
	public int actionCode;
	Component target;


	
	public ClickAction(Component target, int actionCode) {
		this.target=target;
		this.actionCode = actionCode;
	}
	
	public final void fire()
	{
		if (target!=null)
			target.setPendingCommand(actionCode);
	}
}
