/*
 * Orders results by descending score, highest first, because the arguments are swapped.
 */
package Sorter;

import Central.Result;

import java.util.Comparator;

public class SortResultsScore implements Comparator<Result> {
	
	public int compare(Result o1, Result o2) {
		
		return Double.compare(o2.getScore(), o1.getScore());
		
	}

}
