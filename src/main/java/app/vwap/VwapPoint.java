/*
 * Stores one timestamped VWAP sample and its deviation for drawing.
 */
package app.vwap;

// Internal class used to hold point values
class VwapPoint {
	long time;
	double vwap, deviation, varianceSum;

	VwapPoint(long time, double sum, double volumeSum, double volume2Sum) {
		this.time = time;
		update(sum, volumeSum, volume2Sum);
	}

	/**
	 * Sums 1000, 10 and 40 give vwap 100 and deviation 2; zero volume gives deviation 0.
	 */
	void update(double sum, double volumeSum, double volume2Sum) {
		vwap = sum / volumeSum;
		varianceSum = volume2Sum;
		deviation = volumeSum == 0 ? 0 : Math.sqrt(varianceSum / volumeSum);
	}
}
