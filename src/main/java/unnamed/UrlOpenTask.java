/*
 * Opens the game link from a worker thread; a true platformRequest result stops both loops, while
 * false or an exception returns the menu to state 0.
 */
package unnamed;

import com.GameMIDlet;

class UrlOpenTask implements Runnable {
    private final GameScreen owner;

    UrlOpenTask(GameScreen owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            if (GameMIDlet.instance.platformRequest(owner.gameUrl)) {
                owner.menuRunning = false;
                GameMIDlet.running = false;
            } else {
                owner.state = 0;
            }
        } catch (Exception e) {
            owner.state = 0;
        }
    }
}
