package eu.chainfire.dslrcontroller;

/**
 * The exposure offsets of one bracket, in 1/3 EV, one per shot, lowest first.
 */
class ExposurePlan {
	final int[] evSteps;

	ExposurePlan(int[] evSteps) {
		this.evSteps = evSteps;
	}
}
