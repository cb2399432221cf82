// Stand-in for the Green Throttle gamepad SDK's player handle.
package com.greenthrottle.unifier;

public class ControllerPlayer {
    private final int playerNumber;

    public ControllerPlayer(int playerNumber) {
        this.playerNumber = playerNumber;
    }

    public int getPlayerNumber() {
        return playerNumber;
    }
}
