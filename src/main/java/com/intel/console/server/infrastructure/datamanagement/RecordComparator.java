/*
 * Orders objects by the value that a no-argument accessor method returns, so records can be sorted
 * by a chosen field through reflection.
 */
package com.intel.console.server.infrastructure.datamanagement;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;

public class RecordComparator implements Comparator {
	private Method fieldAccessor;
	private boolean asc;

	public RecordComparator(Method fieldAccessor, boolean asc) {
		this.fieldAccessor = fieldAccessor;
		this.asc = asc;
	}

	@Override
	public int compare(Object r1, Object r2) {
		int cmp;
		try {
			Object f1 = fieldAccessor.invoke(r1, (Object[]) null);
			Object f2 = fieldAccessor.invoke(r2, (Object[]) null);
			// Null values sort before non-null ones in ascending order.
			if (f1 == null && f2 == null) {
				cmp = 0;
			} else if (f1 == null) {
				cmp = -1;
			} else if (f2 == null) {
				cmp = 1;
			} else {

				// Array fields are compared by their first element only, and empty arrays sort
				// before non-empty ones, e.g. [] < [2] < [3, 1].
				if (fieldAccessor.getReturnType().isArray()) {
					if (Array.getLength(f1) < 1 && Array.getLength(f2) < 1) {
						cmp = 0;
					} else if (Array.getLength(f1) < 1) {
						cmp = -1;
					} else if (Array.getLength(f2) < 1) {
						cmp = 1;
					} else {
						cmp = Comparable.class.cast(Array.get(f1, 0)).compareTo(Array.get(f2, 0));
					}
				} else {
					// Field values must implement Comparable, and they are compared in their
					// natural order.
					cmp = Comparable.class.cast(f1).compareTo(f2);
				}

			}
			// Descending order negates the result; for example, 3 against 5 gives a negative cmp,
			// which becomes positive here, so 5 is placed first.
			if (this.asc) {
				return cmp;
			} else {
				return -cmp;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// Reflection failures are printed and the pair is treated as equal.
		return 0;
	}
}
