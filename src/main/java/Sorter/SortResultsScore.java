package Sorter;

import Central.Result;

import java.util.Comparator;

/**
 * Descending by score, so the best result comes first.
 */
public class SortResultsScore implements Comparator<Result> {
	
	public int compare(Result o1, Result o2) {
		
		Double a = new Double(o1.getScore());
		Double b = new Double(o2.getScore());
		return b.compareTo(a);
		
	}

}
