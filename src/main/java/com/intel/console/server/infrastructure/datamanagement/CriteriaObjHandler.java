/*
 * Applies query criteria (filter, sort and pagination descriptors) to records of a bean class,
 * either in memory over an array or by building SQL for the table described by a
 * ClassTableMapping. Bean properties are reached by reflection, through get and set methods named
 * from member names, and filter targets arrive as strings that are turned into the property's type
 * through that type's String constructor. On the database path, genSqlWhereClause and
 * setWhereClauseConditions walk the filter descriptors in the same order, so each "?" gets the
 * matching target. Result rows are copied into new beans column by column in classMembers order.
 * checkCriteriaObj checks a descriptor against the record class; the other methods do not repeat
 * those checks.
 */
package com.intel.console.server.infrastructure.datamanagement;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.FilterDescriptor;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * All members are static and the class keeps no fields, so calls share nothing but the connections
 * each database method opens and closes itself.
 */
public class CriteriaObjHandler {
	/**
	 * Maps a member name to its public no-argument getter, for example " severity " to
	 * getSeverity, or returns null after logging when there is none. A name that is empty after
	 * trimming makes substring throw, and that exception is not caught here.
	 */
	public static Method getFieldAccessor(Class recordClass, String field) {
		String trimedField = field.trim();
		String getter = "get" + trimedField.substring(0, 1).toUpperCase()
				+ trimedField.substring(1);
		try {
			// A null parameter array means a lookup with no parameters. getMethod finds inherited
			// public methods too, but not boolean "is" getters.
			return recordClass.getMethod(getter, (Class<?>[]) null);
		} catch (SecurityException e) {
			AppLogger.error("Exception happened in getFieldAccessor", e);
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			AppLogger.error("Exception happened in getFieldAccessor", e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Primitives count as comparable without a lookup, because the in-memory paths box them before
	 * calling compareTo.
	 */
	private static boolean isFieldComparable(Class fieldClass) {
		if (fieldClass.isPrimitive())
			return true;

		try {
			Class[] paraTypes = new Class[1];
			paraTypes[0] = Object.class;
			// A class that implements Comparable<T> carries a compiler-generated bridge
			// compareTo(Object), so this lookup also succeeds for generic comparables such as
			// String, Integer or Date.
			fieldClass.getMethod("compareTo", paraTypes);

			return true;
		} catch (SecurityException e) {
			AppLogger.error("Exception happened in isFieldComparable", e);
			e.printStackTrace();
			return false;
		} catch (NoSuchMethodException e) {
			AppLogger.error("Exception happened in isFieldComparable", e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Only orders 0, 1 and 2 are accepted. Elsewhere 1 means ascending, any other nonzero order
	 * means descending, and 0 means no sorting.
	 */
	private static boolean isFieldSortable(Class recordClass,
			SortDescriptor sortDescriptor) {
		int order = sortDescriptor.getOrder();
		if (order < 0 || order > 2)
			return false;

		String sortingField = sortDescriptor.getField();
		if (sortingField == null || sortingField.trim().length() == 0)
			return false;

		Method fieldAccessor = getFieldAccessor(recordClass,
				sortingField.trim());

		if (fieldAccessor == null) {
			return false;
		}

		Class fieldClass = fieldAccessor.getReturnType();

		// An array-valued property can be sorted when its element type is comparable.
		if (fieldClass.isArray()) {
			fieldClass = fieldClass.getComponentType();
		}

		return isFieldComparable(fieldClass);
	}

	/**
	 * Returns the constructor that turns a filter target string into a value of the property's
	 * type. Primitives are swapped for their wrappers first, so int resolves to Integer(String).
	 * char and any other unlisted primitive give null.
	 */
	private static Constructor getFieldStringConstructor(Class fieldClass) {
		if (fieldClass.isPrimitive()) {
			if (fieldClass == int.class) {
				fieldClass = Integer.class;
			} else if (fieldClass == short.class) {
				fieldClass = Short.class;
			} else if (fieldClass == long.class) {
				fieldClass = Long.class;
			} else if (fieldClass == float.class) {
				fieldClass = Float.class;
			} else if (fieldClass == double.class) {
				fieldClass = Double.class;
			} else if (fieldClass == boolean.class) {
				fieldClass = Boolean.class;
			} else if (fieldClass == byte.class) {
				fieldClass = Byte.class;
			} else
				return null;
		}

		Constructor ct;
		Class[] paraTypes = new Class[1];
		paraTypes[0] = String.class;
		try {
			ct = fieldClass.getConstructor(paraTypes);
			return ct;
		} catch (SecurityException e) {
			AppLogger.error("Exception happened in getFieldStringConstructor ",
					e);
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			AppLogger.error("Exception happened in getFieldStringConstructor ",
					e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Keeps the records that pass every filter descriptor and preserves their input order.
	 */
	private static Object[] doFiltering(Class recordClass, Object[] records,
			FilterDescriptor[] filterDescriptor) {
		ArrayList<Object> filteredRecords = new ArrayList<Object>();

		for (Object record : records) {
			if (applyFilter(record, filterDescriptor))
				filteredRecords.add(record);
		}

		// The array is created with recordClass as its runtime element type rather than Object, so
		// callers can cast the result to the record array type.
		Object[] responseObj = (Object[]) Array.newInstance(recordClass,
				filteredRecords.size());

		for (int i = 0; i < filteredRecords.size(); i++) {
			responseObj[i] = filteredRecords.get(i);
		}

		return responseObj;
	}

	/**
	 * Translates an SQL LIKE pattern into a regular expression: % becomes .*, _ becomes a
	 * single-character wildcard, a backslash makes the next character literal, and every other
	 * character is quoted. For example, "ab%_" requires "ab", then anything, then exactly one more
	 * character.
	 */
	private static boolean matchesLike(Object value, Object pattern) {
		String p = String.valueOf(pattern);
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			// A backslash in the last position fails the length test and is quoted as a literal
			// backslash.
			if (c == '\\' && i + 1 < p.length())
				regex.append(Pattern.quote(String.valueOf(p.charAt(++i))));
			else if (c == '%')
				regex.append(".*");
			else if (c == '_')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		// matches() needs the whole value to fit the pattern, and DOTALL lets % span line breaks.
		// Only the value is lowercased, not the pattern.
		return Pattern.compile(regex.toString(), Pattern.DOTALL)
				.matcher(String.valueOf(value).toLowerCase()).matches();
	}

	/**
	 * Matches if any element of an array field (or the single scalar field) satisfies op against
	 * target. The field value must be Comparable. The operator "like" matches the lowercased
	 * value against the target as a pattern, as the database path does.
	 */
	private static boolean applyOR(Object field, Object target, String op) {
		Object objArray;
		if (field.getClass().isArray())
			objArray = field;
		else {
			objArray = new Object[1];
			Array.set(objArray, 0, field);
		}

		// An empty array property has no elements, so the loop never runs and the result is false.
		int objArrayLen = Array.getLength(objArray);

		for (int k = 0; k < objArrayLen; k++) {
			// The comparison runs before the operator is examined, so even "like" needs each
			// element to be Comparable against the target.
			int cmp = Comparable.class
					.cast(Array.get(objArray, k)).compareTo(target);

			if (op.compareTo("=") == 0) {
				if (cmp == 0)
					return true;
			} else if (op.compareTo(">") == 0) {
				if (cmp > 0)
					return true;
			} else if (op.compareTo("<") == 0) {
				if (cmp < 0)
					return true;
			} else if (op.compareTo(">=") == 0) {
				if (cmp >= 0)
					return true;
			} else if (op.compareTo("<=") == 0) {
				if (cmp <= 0)
					return true;
			} else if (op.compareTo("like") == 0) {
				if (matchesLike(Array.get(objArray, k), target))
					return true;
			} else {
				if (cmp != 0)
					return true; // any other op is treated as "<>"
			}
		}

		return false;
	}

	/**
	 * Every descriptor must pass, so descriptors combine with AND. The bracket and
	 * isAndWithNextfield flags matter only to the SQL path. Targets within one descriptor combine
	 * with OR.
	 */
	private static boolean applyFilter(Object record,
			FilterDescriptor[] filterDescriptor) {
		for (int i = 0; i < filterDescriptor.length; i++) {
			Method fieldAccessor;
			Object field;
			Class fieldClass;
			Constructor ct;

			// A missing getter gives null, and the invoke below then throws; the catch turns that
			// into a rejected record.
			fieldAccessor = getFieldAccessor(record.getClass(),
					filterDescriptor[i].getField());
			try {
				field = fieldAccessor.invoke(record, (Object[]) null);
			} catch (Exception e) {
				AppLogger.error("Exception happened in applyFilter ", e);
				e.printStackTrace();
				return false;
			}

			fieldClass = fieldAccessor.getReturnType();
			if (fieldClass.isArray()) {
				fieldClass = fieldClass.getComponentType();
			}

			// May be null for a type with no String constructor. newInstance then throws, and the
			// record is rejected.
			ct = getFieldStringConstructor(fieldClass);

			String[] opTarget = filterDescriptor[i].getOpTarget();
			String op = filterDescriptor[i].getOp();

			if (field != null) {
				int j;
				for (j = 0; j < opTarget.length; j++) {
					Object[] argList = new Object[1];
					argList[0] = opTarget[j];

					Object target;
					try {
						// Targets are rebuilt for every record, so a target string that cannot be
						// parsed rejects each record rather than failing once.
						target = ct.newInstance(argList);
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}

					if (applyOR(field, target, op))
						break;
				}

				// j reaching the length means no target matched this descriptor, so the record
				// fails.
				if (j == opTarget.length)
					return false;
			} else {
				// A null property passes only "<", "<=" and "<>", which treats null as below every
				// target and unequal to all of them.
				if (op.compareTo("<") != 0 && op.compareTo("<=") != 0
						&& op.compareTo("<>") != 0) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Reports whether a filter descriptor can be applied to recordClass: it needs a known
	 * operator, at least one target, a comparable property type and targets that all parse into
	 * that type.
	 */
	private static boolean isFieldFilterable(Class recordClass,
			FilterDescriptor filterDescriptor) {
		String op = filterDescriptor.getOp();
		if (op == null)
			return false;

		String[] opTarget = filterDescriptor.getOpTarget();
		if (opTarget == null || opTarget.length == 0)
			return false;

		String field = filterDescriptor.getField();
		if (field == null)
			return false;
		// The operator is trimmed only for this check. The SQL path writes getOp() into the
		// statement text exactly as given.
		op = op.trim();
		if (op.compareTo("=") != 0 && op.compareTo(">") != 0
				&& op.compareTo("<") != 0 && op.compareTo("<>") != 0
				&& op.compareTo("<=") != 0 && op.compareTo(">=") != 0
				&& op.compareTo("like") != 0)
			return false;

		Method fieldAccessor = getFieldAccessor(recordClass, field);
		if (fieldAccessor == null)
			return false;

		Class fieldClass = fieldAccessor.getReturnType();
		if (fieldClass.isArray()) {
			fieldClass = fieldAccessor.getReturnType().getComponentType();
		}
		if (!isFieldComparable(fieldClass)) {
			return false;
		}

		Constructor ct = getFieldStringConstructor(fieldClass);
		if (ct == null)
			return false;

		// Each target must parse. For example, "abc" for an int property fails in Integer(String),
		// and the whole descriptor is rejected.
		for (int i = 0; i < opTarget.length; i++) {
			Object[] argList = new Object[1];
			argList[0] = opTarget[i];

			try {
				Object obj = ct.newInstance(argList);
				if (obj == null) {
					return false;
				}
			} catch (Exception e) {
				AppLogger.error("Exception happened in isFieldFilterable ", e);
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	private static void swapArrayElement(Object[] records, int i, int j) {
		Object temp = records[i];
		records[i] = records[j];
		records[j] = temp;
	}

	/**
	 * Lomuto partition of records[start..end] around the element at end. It returns the pivot's
	 * final index, with every element ranking at or below the pivot to its left.
	 */
	private static int randomizedPartition(int start, int end,
			Object[] records, RecordComparator rc, RecordComparator rc2) {
		// A random pivot is swapped into the end slot only when a tie-breaking comparator is
		// given. Otherwise the last element is the pivot.
		if (rc2 != null) {
			Random random = new Random();

			int rpIndex = random.nextInt(end - start + 1) + start;
			swapArrayElement(records, end, rpIndex);
		}

		Object pivot = records[end];
		int i = start - 1;

		for (int j = start; j < end; j++) {
			int cmp = rc.compare(records[j], pivot);
			// Equal primary keys are ordered by the secondary comparator when there is one.
			if (cmp == 0 && rc2 != null) {
				cmp = rc2.compare(records[j], pivot);
			}

			// Elements equal to the pivot go to the left part.
			if (cmp <= 0) {
				i++;
				if (i != j) {
					swapArrayElement(records, i, j);
				}
			}
		}

		if (i + 1 != end) {
			swapArrayElement(records, i + 1, end);
		}

		return i + 1;
	}

	// quickselect: moves the element of rank "index" within [start, end] into
	// place, with smaller elements before it and larger ones after it
	private static void randomizedSelect(int start, int end, int index,
			Object[] records, RecordComparator rc, RecordComparator rc2) {
		// index is relative to start. For example, with start 0, end 9 and index 4, a pivot
		// landing at 6 shrinks end to 5. A later pivot at 2 gives start 3 and index 4-2-1=1, which
		// is still absolute position 4.
		while (start != end) {
			int q = randomizedPartition(start, end, records, rc, rc2);
			int k = q - start;

			if (index == k)
				return;
			else if (index < k) {
				end = q - 1;
			} else {
				start = q + 1;
				index = index - k - 1;
			}
		}
	}

	/**
	 * Builds the in-memory response page. Without paging, all records are returned. With paging,
	 * only the requested slice is copied. Sorting applies to the returned slice, after selection
	 * has put the right records into it.
	 */
	private static JobResponse doPagingSorting(Class recordClass,
			Object[] records, PaginationDescriptor pgDes, SortDescriptor stDes,
			SortDescriptor sndStDes) {
		int startIndex;
		CriteriaDescriptor crDes = null;
		Object[] responseObj = null;
		int cnt;
		JobResponse jobResponse = new JobResponse();

		boolean doPaging = ((pgDes != null) && (pgDes.getRowCountPerPage() != 0));
		boolean doSorting = (stDes != null && stDes.getOrder() != 0);
		int totalPageCount = 0;

		if (doPaging) {
			if (records.length > 0) {
				// Ceiling division: 25 records at 10 per page give 2 pages plus 1 for the
				// remainder, so 3.
				totalPageCount = records.length / pgDes.getRowCountPerPage();
				if ((records.length % pgDes.getRowCountPerPage()) != 0)
					totalPageCount++;
			}

			// Clamps a page past the end to the last page. This changes the caller's
			// PaginationDescriptor as well as the one echoed back.
			if (pgDes.getCurrentPage() >= totalPageCount && totalPageCount > 0)
				pgDes.setCurrentPage(totalPageCount - 1);
			crDes = new CriteriaDescriptor();
			PaginationDescriptor rPgDes = new PaginationDescriptor();
			rPgDes.setRowCountPerPage(pgDes.getRowCountPerPage());
			rPgDes.setCurrentPage(pgDes.getCurrentPage());
			rPgDes.setTotalItemsCount(records.length);
			crDes.setPaginationObj(rPgDes);
		} else {
			// no paging requested
			if (records.length > 0) {
				responseObj = records;
				totalPageCount = 1;
			}
		}

		// A non-empty record set always reaches this branch when paging or sorting is requested.
		// Empty input skips to the empty-array response below.
		if ((doPaging || doSorting) && totalPageCount != 0) {
			startIndex = 0;
			if (doPaging) {
				startIndex = pgDes.getRowCountPerPage() * pgDes.getCurrentPage();
			}

			// More than one page implies paging, so pgDes is non-null here. With a single page the
			// whole array is the slice and plain sorting is enough.
			if (totalPageCount > 1 && doSorting) {
				boolean asc = (stDes.getOrder() == 1);

				Method fieldAccessor = getFieldAccessor(recordClass,
						stDes.getField());

				RecordComparator rc = new RecordComparator(fieldAccessor, asc);

				RecordComparator rc2 = null;
				if (sndStDes != null && sndStDes.getOrder() != 0) {
					boolean asc2 = (sndStDes.getOrder() == 1);
					Method fieldAccessor2 = getFieldAccessor(recordClass,
							sndStDes.getField());
					rc2 = new RecordComparator(fieldAccessor2, asc2);
				}

				// Moves the record ranked startIndex into that position, so every record ranked
				// before the page lies in [0, startIndex).
				if (startIndex > 0) {
					randomizedSelect(0, records.length - 1, startIndex,
							records, rc, rc2);
				}

				// Relative index rowCount-1 from startIndex places the page's last record at
				// startIndex+rowCount-1, which leaves exactly the page's records in the slice. The
				// last page needs no second selection because its slice runs to the end.
				if (pgDes.getCurrentPage() < totalPageCount - 1) {
					randomizedSelect(startIndex, records.length - 1,
							pgDes.getRowCountPerPage() - 1, records, rc, rc2);
				}
			}

			if (doPaging) {
				cnt = pgDes.getRowCountPerPage();
				// For 25 records, 10 per page and page 2, startIndex is 20 and cnt shrinks to 5.
				if (cnt > records.length - startIndex)
					cnt = records.length - startIndex;

				responseObj = (Object[]) Array.newInstance(recordClass, cnt);

				for (int i = 0; i < cnt; i++) {
					responseObj[i] = records[startIndex + i];
				}
			}

			if (doSorting) {
				boolean asc = (stDes.getOrder() == 1);

				Method fieldAccessor = getFieldAccessor(recordClass,
						stDes.getField());

				RecordComparator rc = new RecordComparator(fieldAccessor, asc);

				// Only the primary comparator is used here. Arrays.sort on objects is stable, so
				// records with equal keys keep the order that selection left them in.
				Arrays.sort(responseObj, rc);
			}

			jobResponse.setCriteriaObj(crDes);
			jobResponse.setResponseObj(responseObj);
			return jobResponse;
		}

		jobResponse.setCriteriaObj(crDes);
		if (responseObj == null) {
			jobResponse.setResponseObj(Array.newInstance(recordClass, 0)); // create
																			// empty
																			// array
		} else {
			jobResponse.setResponseObj(responseObj);
		}
		return jobResponse;
	}

	/**
	 * For columns id and name and table T, this produces: select "id","name" from "T".
	 */
	private static String genSqlMainClause(ClassTableMapping classMap) {
		// builds 'select "col1","col2",... from "table"'
		String mainClause;
		mainClause = "select ";
		int i = 0;
		for (int k = 0; k < classMap.tableColumns.size(); k++) {
			String column = classMap.tableColumns.get(k);
			mainClause += "\"" + column + "\"";
			i++;
			if (i == classMap.tableColumns.size()) {
				mainClause += " from \"";
			} else
				mainClause += ",";
		}
		mainClause += classMap.tName;
		mainClause += "\"";

		return mainClause;
	}

	/**
	 * Builds the WHERE text, with one "?" per filter target, in descriptor order and then target
	 * order. setWhereClauseConditions binds values in that same order.
	 */
	private static String genSqlWhereClause(FilterDescriptor[] filterObj,
			ClassTableMapping classMap) {
		if (filterObj == null)
			return "";

		int j;
		String whereClause = " where";
		for (int i = 0; i < filterObj.length; i++) {
			// classMembers and tableColumns are parallel lists, so a member name selects the
			// column at the same index. A name not in classMembers gives -1, and get then throws.
			j = classMap.classMembers.indexOf(filterObj[i].getField().trim());
			String condition = " (";
			// "=" with several targets becomes an IN list. For example, targets 1 and 2 on
			// severity give ( "severity" in (  ?  ,? )).
			if (filterObj[i].getOpTarget().length > 1
					&& filterObj[i].getOp().equalsIgnoreCase("=")) {
				condition += "\"" + classMap.tableColumns.get(j) + "\" in ( ";
				for (int k = 0; k < filterObj[i].getOpTarget().length; k++) {
					if (k == 0) {
						condition += " ? ";
					} else
						condition += " ,? ";

					if (k == filterObj[i].getOpTarget().length - 1) {
						condition += "))";
					}

				}

			} else if (filterObj[i].getOpTarget().length == 1
					&& filterObj[i].getOp().equalsIgnoreCase("LIKE")) {
				// Only the column is lowercased. The bound pattern is passed unchanged.
				condition += "lower(\"" + classMap.tableColumns.get(j)
						+ "\") like ?)";
			}

			else {
				// Other operators repeat the condition once per target joined by "or", for example
				// ("col" > ? or "col" > ?). This includes "like" with more than one target and "="
				// with a single target.
				for (int k = 0; k < filterObj[i].getOpTarget().length; k++) {
					condition += "\"" + classMap.tableColumns.get(j) + "\" "
							+ filterObj[i].getOp() + " ?";
					if (k == filterObj[i].getOpTarget().length - 1) {
						condition += ")";
					} else {
						condition += " or ";
					}

				}
			}

			// The bracket flags let callers group adjacent conditions. Nothing here checks that
			// the opening and closing brackets balance.
			if (filterObj[i].isBracketBefore()) {
				whereClause += " (";
			}
			whereClause += condition;
			if (filterObj[i].isBracketAfter()) {
				whereClause += ") ";
			}
			// Descriptor i's flag chooses the joiner to descriptor i+1, so the last descriptor's
			// flag is never read.
			if (i < filterObj.length - 1)
				if (filterObj[i].isAndWithNextfield()) {
					whereClause += " and";
				} else {
					whereClause += " or";
				}
		}

		return whereClause;
	}

	private static String genSqlSortPagingClause(SortDescriptor stDes,
			PaginationDescriptor pgDes, ClassTableMapping classMap) {
		boolean doPaging = ((pgDes != null) && (pgDes.getRowCountPerPage() != 0));
		boolean doSorting = (stDes != null && stDes.getOrder() != 0);

		if (!doPaging && !doSorting) {
			return "";
		} else {
			String sortPagingClause = " order by ";
			if (doSorting) {
				// The sort field is quoted as a column name directly, unlike the WHERE clause,
				// which maps member names through classMap.
				sortPagingClause += quoteIdentifier(stDes.getField().trim());
				sortPagingClause += (stDes.getOrder() == 1) ? " asc" : " desc";

				// Union fields follow the primary field in the same direction.
				String[] unionFields = stDes.getUnionFields();
				if (unionFields != null && unionFields.length > 0) {
					for (int i = 0; i < unionFields.length; i++) {
						sortPagingClause += ","
								+ quoteIdentifier(unionFields[i].trim());
						sortPagingClause += (stDes.getOrder() == 1) ? " asc"
								: " desc";
					}
				}

			} else {
				// paging without sorting: order by the unique id for stable pages
				sortPagingClause += "\"" + classMap.uid + "\"";
			}
			if (doPaging) {
				// For 10 rows per page and page 2, this appends limit 10 offset 20.
				sortPagingClause += " limit " + pgDes.getRowCountPerPage()
						+ " offset "
						+ (pgDes.getCurrentPage() * pgDes.getRowCountPerPage());
			}

			return sortPagingClause;
		}
	}

	/**
	 * Doubles embedded quotes, so a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Finds the typed JDBC accessor for a property: getX(int) on a ResultSet class, or setX(int,
	 * X) on PreparedStatement. X comes from the getter's return type; wrappers map like their
	 * primitives and Date maps to Timestamp. Any other type gives null.
	 */
	private static Method getDBObjMapper(Method fieldAccessor,
			Class proxyClass, boolean isSetter) {
		String op;
		Class[] paraTypes;
		if (isSetter) {
			op = "set";
			paraTypes = new Class[2];
		} else {
			op = "get";
			paraTypes = new Class[1];
		}
		// The first parameter is always the 1-based column or parameter index.
		paraTypes[0] = int.class;

		Class fieldClass = fieldAccessor.getReturnType();
		if (fieldClass == int.class || fieldClass == Integer.class) {
			op += "Int";
			if (isSetter)
				paraTypes[1] = int.class;
		} else if (fieldClass == short.class || fieldClass == Short.class) {
			op += "Short";
			if (isSetter)
				paraTypes[1] = short.class;
		} else if (fieldClass == long.class || fieldClass == Long.class) {
			op += "Long";
			if (isSetter)
				paraTypes[1] = long.class;
		} else if (fieldClass == double.class || fieldClass == Double.class) {
			op += "Double";
			if (isSetter)
				paraTypes[1] = double.class;
		} else if (fieldClass == float.class || fieldClass == Float.class) {
			op += "Float";
			if (isSetter)
				paraTypes[1] = float.class;
		} else if (fieldClass == boolean.class || fieldClass == Boolean.class) {
			op += "Boolean";
			if (isSetter)
				paraTypes[1] = boolean.class;
		} else if (fieldClass == byte.class || fieldClass == Byte.class) {
			op += "Byte";
			if (isSetter)
				paraTypes[1] = byte.class;
		} else if (fieldClass == String.class) {
			op += "String";
			if (isSetter)
				paraTypes[1] = String.class;
		} else if (fieldClass == Date.class) {
			op += "Timestamp";
			if (isSetter)
				paraTypes[1] = Timestamp.class;
		} else
			return null;

		try {
			// proxyClass may be a driver's concrete class. getMethod still finds the public
			// methods it implements from the JDBC interface.
			return proxyClass.getMethod(op, paraTypes);
		} catch (Exception e) {
			AppLogger
					.error("Exception happened in getDBObjMapper ", e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Binds one filter target to placeholder si after parsing it into the property's type. For
	 * example, "3" for an int property becomes setInt(si, 3).
	 */
	private static void setCondition(PreparedStatement st, int si,
			Class recordClass, String field, String target) {
		Method fieldAccessor = getFieldAccessor(recordClass, field);
		try {
			Constructor ct = getFieldStringConstructor(fieldAccessor
					.getReturnType());
			Object[] argList = new Object[1];
			argList[0] = target;
			Object value = ct.newInstance(argList);

			// handling java.util.Date -> java.sql.Timestamp conversion
			if (value instanceof Date) {
				value = new Timestamp(((Date) value).getTime());
			}

			// A Date value was already converted to Timestamp above, which matches the
			// setTimestamp signature chosen for Date properties.
			Method setter = getDBObjMapper(fieldAccessor, PreparedStatement.class, true);

			argList = new Object[2];
			argList[0] = si;
			argList[1] = value;
			setter.invoke(st, argList);
		} catch (Exception e) {
			// Failures are logged and not rethrown, so the caller goes on to the next placeholder.
			AppLogger
					.error("Exception happened in setCondition ", e);
			e.printStackTrace();
		}
	}

	/**
	 * Placeholder numbers run on across descriptors. Two descriptors with 2 and 1 targets bind
	 * indexes 1, 2 and 3.
	 */
	private static void setWhereClauseConditions(PreparedStatement st,
			Class recordClass, FilterDescriptor[] filterObj) {
		if (filterObj == null)
			return;

		int si = 1;
		for (int i = 0; i < filterObj.length; i++) {
			String opTarget[] = filterObj[i].getOpTarget();
			for (int k = 0; k < opTarget.length; k++) {
				setCondition(st, si, recordClass, filterObj[i].getField()
						.trim(), opTarget[k]);
				si += 1;
			}
		}
	}

	/**
	 * Resolves each member's setter and its ResultSet getter once, so each row avoids repeated
	 * reflective lookups. Column i+1 of the result must correspond to classMembers[i]. Any failure,
	 * including a member type with no ResultSet getter, is thrown on to the caller.
	 */
	private static ArrayList<SetObjFieldContext> buildSetObjContext(
			ResultSet rs, Class recordClass, ClassTableMapping classMap) {
		ArrayList<SetObjFieldContext> setObjContextList = new ArrayList<SetObjFieldContext>();

		try {
			for (int i = 0; i < classMap.classMembers.size(); i++) {
				SetObjFieldContext setObjContext = new SetObjFieldContext();

				String field = classMap.classMembers.get(i);
				// The setter must take exactly the getter's return type; for example, entityName
				// needs setEntityName with that type.
				String fsString = "set" + field.substring(0, 1).toUpperCase()
						+ field.substring(1);

				Method fdAccessor = getFieldAccessor(recordClass, field);
				Class[] paraTypes = new Class[1];
				paraTypes[0] = fdAccessor.getReturnType();
				setObjContext.fs = recordClass.getMethod(fsString, paraTypes);

				// Lookup uses the ResultSet's runtime class, so the result of a query must exist
				// before this context can be built.
				setObjContext.ObjMapper = CriteriaObjHandler.getDBObjMapper(
						fdAccessor, rs.getClass(), false);
				if (setObjContext.ObjMapper == null)
					throw new NoSuchMethodException("No ResultSet getter for " + field);

				setObjContextList.add(setObjContext);
			}
		} catch (Exception e) {
			AppLogger.error("Exception happened in buildSetObjContext ", e);
			e.printStackTrace();
			throw new IllegalStateException(e);
		}

		return setObjContextList;
	}

	/**
	 * Fills one record from the current row using the prepared context. Column i+1 feeds the i-th
	 * entry.
	 */
	private static void setObjFromRs(ResultSet rs, Object record,
			ArrayList<SetObjFieldContext> setObjContext) {
		try {
			for (int i = 0; i < setObjContext.size(); i++) {
				SetObjFieldContext setObjFieldContext = setObjContext.get(i);

				Object[] argList = new Object[1];
				argList[0] = i + 1;
				// Typed JDBC getters such as getInt return 0 or false for SQL NULL, so wrapper
				// properties never receive null from this path.
				Object fv = setObjFieldContext.ObjMapper.invoke(rs, argList);

				// handling java.sql.Timestamp -> java.util.Date conversion
				if (fv instanceof Timestamp) {
					fv = new Date(((Timestamp) fv).getTime());
				}

				argList = new Object[1];
				argList[0] = fv;
				setObjFieldContext.fs.invoke(record, argList);
			}
		} catch (Exception e) {
			// A failure stops filling at that column and is not rethrown. The caller still keeps
			// the partly filled record.
			AppLogger.error("Exception happened in setObjFromRs ", e);
			e.printStackTrace();
		}
	}

	/**
	 * Does the same work as the overload above but repeats every reflective lookup for each row.
	 */
	private static void setObjFromRs(ResultSet rs, Object record,
			ClassTableMapping classMap) {
		try {
			for (int i = 0; i < classMap.classMembers.size(); i++) {
				String field = classMap.classMembers.get(i);
				String fsString = "set" + field.substring(0, 1).toUpperCase()
						+ field.substring(1);

				Method fdAccessor = getFieldAccessor(record.getClass(), field);
				Class[] paraTypes = new Class[1];
				paraTypes[0] = fdAccessor.getReturnType();
				Method fs = record.getClass().getMethod(fsString, paraTypes);

				Method objMapper = getDBObjMapper(fdAccessor, rs.getClass(),
						false);

				Object[] argList = new Object[1];
				argList[0] = i + 1;
				Object fv = objMapper.invoke(rs, argList);

				// handling java.sql.Timestamp -> java.util.Date conversion
				if (fv instanceof Timestamp) {
					fv = new Date(((Timestamp) fv).getTime());
				}

				argList = new Object[1];
				argList[0] = fv;
				fs.invoke(record, argList);
			}
		} catch (Exception e) {
			AppLogger.error("Exception happened in setObjFromRs ", e);
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same WHERE clause as the select, so setWhereClauseConditions binds this statement
	 * in the same way.
	 */
	private static String genCountingSql(CriteriaDescriptor crDes,
			ClassTableMapping classMap) {
		String countingSql = "select count (*) from \"" + classMap.tName + "\"";
		countingSql += genSqlWhereClause(crDes.getFilterObj(), classMap);

		return countingSql;
	}

	/**
	 * Deletes the rows that match the filter from two fixed event tables within one transaction. A
	 * null crDes deletes every row in both.
	 */
	public static JobBaseResponse removeFilteredEvents(Class recordClass,
			CriteriaDescriptor crDes,ClassTableMapping classMap) {
		PreparedStatement st = null;
		Connection conn = null;
		try {
			conn = ConnectionProvider.getConnection();
			ConnectionProvider.openTransaction(conn);

			// The table name is fixed here; classMap supplies only the column names, so both
			// tables must have the mapped columns.
			String sql = "DELETE FROM \"T_Event\" ";
			if (crDes != null) {
				sql += genSqlWhereClause(crDes.getFilterObj(), classMap);
			}

			st = conn.prepareStatement(sql);

			if (crDes != null) {
				setWhereClauseConditions(st, recordClass, crDes.getFilterObj());
			}

			st.executeUpdate();
			
			// The same WHERE clause is rebuilt and bound again on a new statement for the second
			// table.
			sql = "DELETE FROM \"T_Event_Compress\" ";
			if (crDes != null) {
				sql += genSqlWhereClause(crDes.getFilterObj(), classMap);
			}

			st = conn.prepareStatement(sql);

			if (crDes != null) {
				setWhereClauseConditions(st, recordClass, crDes.getFilterObj());
			}

			st.executeUpdate();
			
			ConnectionProvider.finalizeOperation(conn, true,"removeFilteredEvents");
			
			JobResponse jobRes = new JobResponse();
			return jobRes;
		} catch (Exception e) {
			try{
				// Undoes the first delete if the second one fails, since both run in one
				// transaction.
				conn.rollback();
			}catch(SQLException t){
				AppLogger.error("Fail to rollback:"+t, t);
			}
			
			AppLogger.error("Exception happened in removeFilteredEvents ", e);
			JobErrorResponse errorResponse = new JobErrorResponse();
			errorResponse.setResponseCode(ConsoleErrorCode.ERR_PSF_DB_OP);
			errorResponse.setErrorMessage(ConsoleResource.getMessage("criteria_object_db_err"));
			return errorResponse;
		}finally{
			try{
				ConnectionProvider.close(conn, st,null);
			}catch(Exception e){
				AppLogger.error("Exception happened in DatabaseAccess.getInstance().recycleResource(): ", e);
			}
		}

	}
	/**
	 * Returns the page of events, newest first, that contains eventId. Filters and sort
	 * descriptors in crDes are not used; only the rows per page are taken from it.
	 */
	public static JobBaseResponse getEventDataPageByEventId(int eventId,
			Class recordClass, CriteriaDescriptor crDes,ClassTableMapping classMap){
		// row_number gives each event its 1-based position in timestamp-descending order, and the
		// outer query picks the one for the given id.
		String sql1 = "select rn from\r\n"
				+ " (select id,timestamp,row_number() over(order by timestamp desc) as \"rn\" from \"T_Event\") as rntable where id=?;";
		String sql2 = "select \"id\",\"severity\",\"entityName\",\"assetTag\",\"eventType\",\"description\",\"timestamp\",\"entityId\",\"notificationId\",\"customEventId\" from \"T_Event\" order by \"timestamp\" desc limit ? offset ?;";
		String countingSql = "select count(*) from \"T_Event\";";
		ResultSet ret = null;
		Connection conn = null;
		PreparedStatement st = null;
		try{
			conn = ConnectionProvider.getConnection();
			ConnectionProvider.openTransaction(conn);
			st = conn.prepareStatement(countingSql);
			CriteriaDescriptor rCrDes = null;
			ret = st.executeQuery();
			rCrDes = new CriteriaDescriptor();
			PaginationDescriptor rPgDes = new PaginationDescriptor();
			// crDes and its pagination object must be non-null at this point.
			rPgDes.setRowCountPerPage(crDes.getPaginationObj()
					.getRowCountPerPage());
			while (ret.next()) {
				rPgDes.setTotalItemsCount(ret.getInt(1));
			}
			st.close();
			ret.close();
			
			st = conn.prepareStatement(sql1);
			st.setInt(1, eventId);
			ret = st.executeQuery();
			// If the id is not found, idx stays 0 and the first page is returned.
			int idx = 0;
			while(ret.next()){
				idx = ret.getInt(1)-1;
			}
			st.close();
			ret.close();
		 
		
			// Applies only to the query. The echoed rowCountPerPage above keeps the caller's
			// value, which may be 0.
			int pageSize = 10;

			if (crDes.getPaginationObj() != null
					&& crDes.getPaginationObj().getRowCountPerPage() != 0) {
				pageSize = crDes.getPaginationObj().getRowCountPerPage();
			}
			
			
			st = conn.prepareStatement(sql2);
			st.setInt(1, pageSize);
			// Row number 23 with 10 per page gives idx 22, page 2 and offset 20.
			int pageIdx = idx/pageSize;
			st.setInt(2, pageIdx*pageSize);
			
			
			
			rPgDes.setCurrentPage(pageIdx);
			rCrDes.setPaginationObj(rPgDes);
			
			ret = st.executeQuery();
			ArrayList<Object> records = new ArrayList<Object>();

			// The setter context is built for EventData whatever recordClass is, and the column
			// order of sql2 must match classMap.classMembers.
			ArrayList<SetObjFieldContext> setObjContext = buildSetObjContext(
					ret, EventData.class, classMap);
			
			while (ret.next()) {
				Object record = recordClass.newInstance();
				
				setObjFromRs(ret, record, setObjContext);
				records.add(record);
			}
			st.close();
			ret.close();
			JobResponse jobRes = new JobResponse();
			Object[] responseObj = (Object[]) Array.newInstance(recordClass,
					records.size());
			for (int i = 0; i < records.size(); i++) {
				responseObj[i] = records.get(i);
			}
			jobRes.setResponseObj(responseObj);
			jobRes.setCriteriaObj(rCrDes);

			ConnectionProvider.finalizeOperation(conn, true,"handleCriteriaObj");
			
			return jobRes;

		} catch (Exception e) {
			AppLogger.error("Exception happened in handleCriteriaObj ", e);
			JobErrorResponse errorResponse = new JobErrorResponse();
			errorResponse.setResponseCode(ConsoleErrorCode.ERR_PSF_DB_OP);
			errorResponse.setErrorMessage(ConsoleResource.getMessage("criteria_object_db_err"));
			return errorResponse;
		}finally{
			try {
				ConnectionProvider.close(conn, st, ret);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs criteria against the mapped table: an optional count query for paging, then a select
	 * with WHERE, ORDER BY and LIMIT/OFFSET. Rows come back as new recordClass instances, and the
	 * pagination details are echoed in the criteria object.
	 */
	public static JobBaseResponse handleCriteriaObj(Class recordClass,
			CriteriaDescriptor crDes, ClassTableMapping classMap) {

		ResultSet rs = null;
		PreparedStatement st = null;
		Connection conn = null;

		String countingSql = null;
		String sql = genSqlMainClause(classMap);

		// The count runs only when paging is requested. Without it the echoed criteria object
		// stays null.
		if (crDes != null && crDes.getPaginationObj() != null
				&& crDes.getPaginationObj().getRowCountPerPage() != 0) {
			countingSql = genCountingSql(crDes, classMap);
		}

		try {
			conn = ConnectionProvider.getConnection();
			ConnectionProvider.openTransaction(conn);

			CriteriaDescriptor rCrDes = null;
			if (countingSql != null) {
				st = conn.prepareStatement(countingSql);
				// The count statement carries the same placeholders as the main query, so the
				// filters are bound here first.
				setWhereClauseConditions(st, recordClass, crDes.getFilterObj());
				rs = st.executeQuery();

				rCrDes = new CriteriaDescriptor();
				PaginationDescriptor rPgDes = new PaginationDescriptor();
				rPgDes.setRowCountPerPage(crDes.getPaginationObj()
						.getRowCountPerPage());
				while (rs.next()) {
					rPgDes.setTotalItemsCount(rs.getInt(1));
				}

				// rowCountPerPage is nonzero here by the guard above. For example, 25 rows at 10
				// per page make 3 pages.
				int totalPageCount = rPgDes.getTotalItemsCount() / rPgDes.getRowCountPerPage();
				if ( rPgDes.getTotalItemsCount() % rPgDes.getRowCountPerPage() != 0)
					totalPageCount++;

				// The clamp writes into crDes before genSqlSortPagingClause reads it, so the
				// offset points at a page that exists. For example, a request for page 7 of 3
				// fetches page 2 at offset 20.
				if (crDes.getPaginationObj().getCurrentPage() >= totalPageCount
						&& totalPageCount > 0)
					crDes.getPaginationObj().setCurrentPage(totalPageCount - 1);

				rPgDes.setCurrentPage(crDes.getPaginationObj().getCurrentPage());

				rCrDes.setPaginationObj(rPgDes);

				st.close();
				rs.close();
			}

			if (crDes != null) {
				sql += genSqlWhereClause(crDes.getFilterObj(), classMap);

				SortDescriptor stDes = null;

				if (crDes.getSortObj() != null) {
					// Only the first sort descriptor is applied, together with its union fields.
					stDes = crDes.getSortObj()[0];
				}
				sql += genSqlSortPagingClause(stDes, crDes.getPaginationObj(),
						classMap);
			}

			st = conn.prepareStatement(sql);
			if (crDes != null) {
				setWhereClauseConditions(st, recordClass, crDes.getFilterObj());
			}
			rs = st.executeQuery();
			ArrayList<Object> records = new ArrayList<Object>();

			// Built after executeQuery because the getters are looked up on the ResultSet's class.
			ArrayList<SetObjFieldContext> setObjContext = buildSetObjContext(
					rs, recordClass, classMap);

			while (rs.next()) {
				Object record = recordClass.newInstance();
				setObjFromRs(rs, record, setObjContext);
				records.add(record);
			}
			JobResponse jobRes = new JobResponse();
			Object[] responseObj = (Object[]) Array.newInstance(recordClass,
					records.size());
			for (int i = 0; i < records.size(); i++) {
				responseObj[i] = records.get(i);
			}
			jobRes.setResponseObj(responseObj);
			jobRes.setCriteriaObj(rCrDes);

			ConnectionProvider.finalizeOperation(conn, true,"handleCriteriaObj");

			return jobRes;
		} catch (Exception e) {
			AppLogger.error("Exception happened in handleCriteriaObj ", e);
			JobErrorResponse errorResponse = new JobErrorResponse();
			errorResponse.setResponseCode(ConsoleErrorCode.ERR_PSF_DB_OP);
			errorResponse.setErrorMessage(ConsoleResource.getMessage("criteria_object_db_err"));
			return errorResponse;
		} finally {
			try {
				ConnectionProvider.close(conn, st, rs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Filters in memory, then pages and sorts. A second sort descriptor, if present, only breaks
	 * ties during page selection. crDes must be non-null.
	 */
	public static JobResponse handleCriteriaObj(Class recordClass,
			Object[] records, CriteriaDescriptor crDes) {
		Object[] recordArray;
		SortDescriptor stDes = null;
		SortDescriptor sndStDes = null;

		if (crDes.getFilterObj() != null) {
			recordArray = doFiltering(recordClass, records,
					crDes.getFilterObj());
		} else
			recordArray = records;

		if (crDes.getSortObj() != null) {
			stDes = crDes.getSortObj()[0];

			if (crDes.getSortObj().length > 1) {
				sndStDes = crDes.getSortObj()[1];
			}
		}

		return doPagingSorting(recordClass, recordArray,
				crDes.getPaginationObj(), stDes, sndStDes);
	}

	/**
	 * Returns null when the criteria are usable, otherwise an error response for the first failed
	 * check, in the order pagination, sort, then filter.
	 */
	public static JobErrorResponse checkCriteriaObj(Class recordClass,
			CriteriaDescriptor crDes) {
		JobErrorResponse errRes = new JobErrorResponse();
		PaginationDescriptor pgDes = crDes.getPaginationObj();
		if (pgDes != null) {
			// Zero is allowed for both values; a row count of 0 means no paging.
			if (pgDes.getRowCountPerPage() < 0 || pgDes.getCurrentPage() < 0) {
				errRes.setResponseCode(ConsoleErrorCode.ERR_PAGINATION_OBJ);
				errRes.setErrorMessage(ConsoleResource.getMessage("generic_error"));
				return errRes;
			}
		}

		SortDescriptor[] stObjs = crDes.getSortObj();
		if (stObjs != null) {
			// A null array means no sorting, but an empty array is rejected.
			if(stObjs.length==0){
				errRes.setResponseCode(ConsoleErrorCode.ERR_SORT_OBJ);
				errRes.setErrorMessage(ConsoleResource.getMessage("generic_error"));
				return	errRes;
			}else{
				SortDescriptor stDes = stObjs[0];
				// Only the first sort descriptor is validated, which is also the only one the
				// database path uses.
				if (stDes == null || !isFieldSortable(recordClass, stDes)) {
					errRes.setResponseCode(ConsoleErrorCode.ERR_SORT_DESC);
					errRes.setErrorMessage(ConsoleResource.getMessage("generic_error"));
					return errRes;
				}
			}
		}

		FilterDescriptor[] ftObjs = crDes.getFilterObj();
		if (ftObjs != null) {
			if(ftObjs.length==0){
				errRes.setResponseCode(ConsoleErrorCode.ERR_FILTER_OBJ);
				errRes.setErrorMessage(ConsoleResource.getMessage("generic_error"));
				return errRes;
			}
			// Every filter descriptor must be non-null and pass isFieldFilterable.
			for (FilterDescriptor ftDes : ftObjs) {
				if (ftDes == null || !isFieldFilterable(recordClass, ftDes)) {
					errRes.setResponseCode(ConsoleErrorCode.ERR_FILTER_DESC);
					errRes.setErrorMessage(ConsoleResource.getMessage("generic_error"));
					return errRes;
				}
			}
		}

		return null;
	}

	/**
	 * Pages rows tied to one entity using SQL supplied by the caller. countingSql must have
	 * entityId as its only placeholder. selectSql must take entityId as its first placeholder and
	 * end where an ORDER BY column can be appended.
	 */
	public static JobBaseResponse handleCriteriaObj(int entityId,
			Class recordClass, CriteriaDescriptor crDes,
			ClassTableMapping classMap, String countingSql, String selectSql,
			String defaultSortField, String defaultSortOrder) {

		ResultSet rs = null;
		PreparedStatement st = null;
		Connection conn = null;

		try {
			conn = ConnectionProvider.getConnection();
			ConnectionProvider.openTransaction(conn);

			CriteriaDescriptor rCrDes = null;

			st = conn.prepareStatement(countingSql);
			st.setInt(1, entityId);

			rs = st.executeQuery();

			rCrDes = new CriteriaDescriptor();
			PaginationDescriptor rPgDes = new PaginationDescriptor();
			// crDes and its pagination object must be non-null.
			rPgDes.setRowCountPerPage(crDes.getPaginationObj()
					.getRowCountPerPage());
			while (rs.next()) {
				rPgDes.setTotalItemsCount(rs.getInt(1));
			}

			// A row count of 0 makes this division throw ArithmeticException, which the catch
			// turns into the database error response.
			int totalPageCount = rPgDes.getTotalItemsCount() / rPgDes.getRowCountPerPage();
			if ( rPgDes.getTotalItemsCount() % rPgDes.getRowCountPerPage() != 0)
				totalPageCount++;

			// Clamps a page past the end to the last page. This changes the caller's descriptor,
			// as in the other database path.
			if (crDes.getPaginationObj().getCurrentPage() >= totalPageCount
					&& totalPageCount > 0)
				crDes.getPaginationObj().setCurrentPage(totalPageCount - 1);

			rPgDes.setCurrentPage(crDes.getPaginationObj().getCurrentPage());

			rCrDes.setPaginationObj(rPgDes);

			st.close();
			rs.close();

			// 1.append the order by column for sortObj
			if (crDes.getSortObj() != null) {
				SortDescriptor sdr = crDes.getSortObj()[0];
				// The sort field is checked against table column names, not member names. An
				// unknown field falls back to the default column and order.
				if (!classMap.tableColumns.contains(sdr.getField())) {
					selectSql += " \"" + defaultSortField + "\" "
							+ defaultSortOrder;
				} else {
					selectSql += " \"" + sdr.getField()
							+ "\""
							+ (sdr.getOrder() == 1 ? " ASC" : " DESC");
				}
			} else {
				selectSql += " \"" + defaultSortField + "\" "
						+ defaultSortOrder;
			}

			// 2.append limit and offset for paging obj
			selectSql += " LIMIT " + rPgDes.getRowCountPerPage() + " OFFSET "
					+ (rPgDes.getCurrentPage() * rPgDes.getRowCountPerPage())
					+ ";";
			st = conn.prepareStatement(selectSql);

			int index = 1;

			// 3.bind the entity id
			st.setInt(index++, entityId);

			// 4. execute statement
			rs = st.executeQuery();

			// 5.set result
			ArrayList<Object> records = new ArrayList<Object>();

			ArrayList<SetObjFieldContext> setObjContext = buildSetObjContext(
					rs, recordClass, classMap);

			while (rs.next()) {
				Object record = recordClass.newInstance();
				setObjFromRs(rs, record, setObjContext);
				records.add(record);
			}

			JobResponse jobRes = new JobResponse();
			Object[] responseObj = (Object[]) Array.newInstance(recordClass,
					records.size());
			for (int i = 0; i < records.size(); i++) {
				responseObj[i] = records.get(i);
			}
			jobRes.setResponseObj(responseObj);
			jobRes.setCriteriaObj(rCrDes);

			ConnectionProvider.finalizeOperation(conn, true,"handleCriteriaObj");

			return jobRes;
		} catch (Exception e) {
			AppLogger.error("Exception happened in handleCriteriaObj ", e);
			JobErrorResponse errorResponse = new JobErrorResponse();
			errorResponse.setResponseCode(ConsoleErrorCode.ERR_PSF_DB_OP);
			errorResponse.setErrorMessage(ConsoleResource.getMessage("criteria_object_db_err"));
			return errorResponse;
		} finally {
			try {
				ConnectionProvider.close(conn, st, rs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
