package util;

public class EllipseUtil {
	
	public static final double DEFAULT_INCREMENT = 0.02;

	public static void improveEstimate(double[] result, int lAxis, int bAxis, double lOff, double bOff,
			double lScale, double bScale, double increment) {
		double squishedAngle = Calc.dir(0, 0, lOff/lScale, bOff/bScale);
		double currentDist = Calc.sqDist(result[lAxis] - lOff, result[bAxis] - bOff);
		double negDist = dist(squishedAngle - increment, lScale, bScale, lOff, bOff);
		double posDist = dist(squishedAngle + increment, lScale, bScale, lOff, bOff);
		
		//search direction:
		byte sign;
		if (negDist < currentDist) {
			//negative direction
			currentDist = negDist;
			sign = -1;
		} else if (posDist < currentDist) {
			//positive direction
			currentDist = posDist;
			sign = 1;
		} else {
			//already at minimum; do nothing
			sign = 0;
		}
		if (sign != 0) {
			squishedAngle += increment * sign;
			while (true) {
				double tmpDist = dist(squishedAngle + sign * increment, lScale, bScale, lOff, bOff);
				if (tmpDist > currentDist) {
					//compute final answer
					result[lAxis] = Math.cos(squishedAngle)*lScale;
					result[bAxis] = -Math.sin(squishedAngle)*bScale;
					return;
				} else {
					currentDist = tmpDist;
					squishedAngle += sign * increment;
				}
			}
		}
	}

	private static double dist(double angle, double a, double b, double lOff, double bOff) {
		return Calc.sqDist(Math.cos(angle)*a - lOff, -Math.sin(angle)*b - bOff);
	}

	public static double improveEstimateAngle(double angle, double lOff, double bOff,
			double lScale, double bScale, double increment) {
		double startAngle = angle;
		double currentDist = Calc.sqDist(Math.cos(angle)*lScale - lOff, -Math.sin(angle)*bScale - bOff);
		double negDist = dist(angle - increment, lScale, bScale, lOff, bOff);
		double posDist = dist(angle + increment, lScale, bScale, lOff, bOff);
		
		//search direction:
		byte sign;
		if (negDist < currentDist) {
			//negative direction
			currentDist = negDist;
			sign = -1;
		} else if (posDist < currentDist) {
			//positive direction
			currentDist = posDist;
			sign = 1;
		} else {
			//already at minimum; do nothing
			sign = 0;
		}
		if (sign != 0) {
			angle += increment * sign;
			while (true) {
				double tmpDist = dist(angle + sign * increment, lScale, bScale, lOff, bOff);
				if (tmpDist > currentDist) {
					return angle;
				} else {
					currentDist = tmpDist;
					angle += sign * increment;
				}
			}
		}
		return startAngle;
	}
}
