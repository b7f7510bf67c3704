package unnamed;

import game.MainMIDlet;

/**
 * Base of the game pages: holds the engine that the pages and the map view share. The engine
 * must exist before this class is first used (MainMIDlet sets gameEngine first).
 */
public abstract class GameEngine {
    /**
     * Read once, when the class loads, so gameEngine must be set before then. A later change to it
     * is not seen here.
     */
    protected static MainCanvas engine = MainMIDlet.gameEngine;
}
