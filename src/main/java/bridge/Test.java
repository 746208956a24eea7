package bridge;

import java.util.Random;

public class Test {
	
	private static Random r = new Random();
	
	// a uniform number in [0,1)
	public static double randomNumber() {
		return r.nextDouble();
	}
	
	// the indexes of values, in ascending order of value
	public static int[] sort(double[] values) {
		int[] indexes = new int[values.length];
		for(int i=0; i<values.length; i++) {
			indexes[i] = i;
		}
		for(int i=1; i<indexes.length; i++) {
			int x = indexes[i];
			int j = i-1;
			while(j>=0 && values[indexes[j]]>values[x]) {
				indexes[j+1] = indexes[j];
				j--;
			}
			indexes[j+1] = x;
		}
		return indexes;
	}
	
	// counts into descending order, names moved in step
	public static void sort(int[] counts, String[] names) {
		for(int i=1; i<counts.length; i++) {
			int x = counts[i];
			String name = names[i];
			int j = i-1;
			while(j>=0 && counts[j]<x) {
				counts[j+1] = counts[j];
				names[j+1] = names[j];
				j--;
			}
			counts[j+1] = x;
			names[j+1] = name;
		}
	}
}
