/*
 * Frame-driven state machine base. pushState and popState keep a stack of earlier state ids, and
 * updateState, called once per frame, resets stepCount and stepsInState when the state changes and
 * resets stepsInState when the step changes. Subclasses can then count frames since the last
 * transition, and currentScreen holds the component that receives drawing and input.
 */
package velnerel.game.td_google;

import java.util.Stack;

public class GameState2 extends Component
{
    protected int stateId;
    protected int lastStateId;
    protected int stepCount;
    protected int lastStepCount;
    protected int stepsInState;
    Stack stateStack;
    Component currentScreen;
    GameState2 parentState;
    /**
     * A popped id equal to this, with a parent set, makes popState also pop the parent and then
     * pop one more id here.
     */
    static int sentinelState = -1;

    public GameState2()
    {
        stateStack = new Stack();
        currentScreen = null;
        parentState = null;
    }

    protected final void pushState(int state)
    {
        stateStack.push(new Integer(stateId));
        stateId = state;
    }

    protected final void popState()
    {
        stateId = ((Integer)stateStack.pop()).intValue();
        if(stateId == sentinelState && parentState != null)
        {
            parentState.popState();
            parentState = null;
            stateId = ((Integer)stateStack.pop()).intValue();
        }
        // This makes the next updateState treat the restored state as newly entered.
        lastStateId = -1;
    }

    protected final void updateState()
    {
        // The counter is incremented before any reset, so it reads 0 on the first frame of a new
        // state or step and 1 on the next.
        stepsInState++;
        if(stateId != lastStateId)
        {
            lastStepCount = 0;
            stepCount = 0;
            stepsInState = 0;
            lastStateId = stateId;
        } else
        if(stepCount != lastStepCount)
        {
            stepsInState = 0;
            lastStepCount = stepCount;
        }
    }

    final void setScreen(BaseScene scene)
    {
        scene.onEnter();
        currentScreen = scene;
    }

    final void clearScreen()
    {
        currentScreen.clear();
        currentScreen.onExit();
        currentScreen = null;
    }
}
