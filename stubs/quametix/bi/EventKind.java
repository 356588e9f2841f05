// stand-in for the quametix game host's API, which this project does not hold
package quametix.bi;

public enum EventKind {
    ACTION_MOVE_TO, ACTION_EAT, ACTION_BORN, ACTION_ATTACK, ACTION_MOVE_ATTACK, BEING_BORN, BEING_DEAD
}
