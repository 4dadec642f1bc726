package owg.competent;

/**
 * The error state of a machine's DSP program, as CANatives.getDSPError reports it.
 */
public class DSPErrorState {

	/**
	 * Name of the routine (program file) in which the error happened.
	 */
	public final String routine;
	/**
	 * Error message of the DSP engine.
	 */
	public final String code;
	/**
	 * Register values at the error position.
	 */
	public final int[] registers;
	/**
	 * Program counters of the DSP call stack, innermost first.
	 */
	public final short[] stackTrace;

	/**
	 * The arrays are stored as passed, without a copy.
	 */
	public DSPErrorState(String routine, String code, int[] registers, short[] stackTrace) {
		this.routine = routine;
		this.code = code;
		this.registers = registers;
		this.stackTrace = stackTrace;
	}

}
