/*
 * Supplies non-deterministic values based on a shared static mode. Only MC mode returns a random
 * element of the array; every other mode returns null.
 */
package ca.elbetra.logic.cwf.mc.base;

public class Util {
	public final static int MODE_MC = 0;
	public final static int MODE_SIMULATION = 1;
	public final static int MODE_EXECUTION = 2;
	
	public static int mode = MODE_SIMULATION;
	public static Object getNonDeterministicData(Object[] values){
		if (mode == MODE_SIMULATION){
			return null;
		} else if (mode == MODE_MC){
			if (values == null || values.length == 0)
				return null;
			else {
				// For example, a draw of 7421 over 3 values picks index 2.
				int randIndex = (int)(Math.random() * 10000) % values.length;
				return values[randIndex];
			}
		} else
			return null;
		
	}
}
