// Stand-in for the game SDK object that MID constructs (MID.game), not the real thing:
// it only keeps its host.
public class GameEngine {

    private final AppHost host;

    public GameEngine(AppHost host) {
        this.host = host;
    }
}
