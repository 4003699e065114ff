package com.melrenia.bizzaroheart.tables;

/**
 * Collects samples into a circular ring buffer and records a 1st order
 * differential of the samples in a second circular buffer.
 */
public class SampleHistory {
	/**
	 * Double.MIN_VALUE is the smallest positive double, not the most negative one, so this
	 * starting floor sits just above zero.
	 */
	public static double minLevel = Double.MIN_VALUE;
	public static double maxLevel = Double.MAX_VALUE;

	/**
	 * Both arrays are sized from this when the object is built, so changing it later makes the
	 * modulo disagree with the array lengths.
	 */
	public int size = 8000;
	// inbound circular sample buffer
	public double scaled[] = new double[size];
	public long writeIndex = 0;
	// circular buffer of differentials
	public double diffs[] = new double[size];
	public long count = 0;
	public int order = 12;
	public double smoothedA = 0d;
	public double smoothedB = 0d;
	public double ratio = 0.5d;
	public long minIndex = -1;
	public long maxIndex = -1;
	public double threshold = 107;
	public double factor = 2.0d;
	public long lowIndex = -1;
	public long highIndex = -1;

	public void add(double input) {
		// Double the values
		double doubled = this.scaled[(int) (this.writeIndex % size)] = (input) * 2.0d;

		// record the differential between the last sample and the current
		int lastIndex = (int) ((this.writeIndex + size - 1) % size);
		// On the very first call lastIndex is size - 1, which still holds 0.0, so the first
		// differential equals the doubled input itself.
		this.diffs[(int) (this.writeIndex % size)] = (doubled - this.scaled[lastIndex]);
		// increment
		this.writeIndex++;
	}

	/**
	 * Reset values between tests
	 */
	public void reset() {
		// Only these levels and indices reset; scaled, diffs, writeIndex and count keep their
		// contents across tests.
		minLevel = Double.MIN_VALUE;
		maxLevel = Double.MAX_VALUE;
		smoothedA = 0d;
		smoothedB = 0d;
		ratio = 0.5d;
		threshold = 107;
		factor = 2.0d;

		this.minIndex = -1;
		this.maxIndex = -1;
		this.lowIndex = -1;
		this.highIndex = -1;
	}
}
