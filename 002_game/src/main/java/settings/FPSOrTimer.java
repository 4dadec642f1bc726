/*
 * Choices for showing an FPS counter, a timer, both or neither; each constant carries flags saying
 * which of the two is shown.
 */
package settings;

public enum FPSOrTimer {
    NONE("No",false,false), FPS("FPS",true,false), TIMER("Timer",false,true), FPS_AND_TIMER("Both",true, true);
    public final String humanReadableName;
    public final boolean fps, timer;
    private FPSOrTimer(String humanReadableName, boolean fps, boolean timer) {
        this.humanReadableName=humanReadableName;
        this.fps=fps;
        this.timer=timer;
    }
    @Override
    public String toString() {
        return humanReadableName;
    }
    
}
