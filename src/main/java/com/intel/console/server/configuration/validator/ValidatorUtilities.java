package com.intel.console.server.configuration.validator;

import com.intel.console.server.exception.ConsoleFileNotFoundException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason;
import com.intel.console.server.exception.ConsoleNotSupportedException;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.io.File;

/**
 * Utility functions used for configuration validation.
 * 
 *
 */
public class ValidatorUtilities {

	static final int MIN_PORT_NUM = 1;
	static final int MAX_PORT_NUM = 0xFFFF;
	public static final int DEFAULT_LENGTH = 255;
	/**
	 * This limit is 65536 characters.
	 */
	public static final int CUSTOMIZED_INFO_LENGTH = 0x10000;
	public static final int PATH_LENGTH = 1024;
	public static final int DESCRIPTION_LENGTH = 255;
	public static final int PASSWORD_LENGTH = 255;
	public static final int USERNAME_LENGTH = 255;
	public static final int UNLIMITED_LENGTH = -1;

	public enum FilePath {
		GIVEN_PATH, PARENT_PATH
	}

	/**
	 * Indicates if a property is supported.
	 */
	enum SupportType {
		SUPPORTED, NOT_SUPPORTED
	}

	enum Check {
		NO_CHECKS,
		THRESHOLD_IS_ZERO,
		THRESHOLD_NON_NEGATIVE,
		THRESHOLD_IS_POSITIVE,
		RESERVE_BUDGET_NON_NEGATIVE,
		RESERVE_BUDGET_IS_ZERO,
		THRESHOLD_NO_LESS_THAN_RESERVE_BUDGET,
		PDU_EXISTS_IF_THRESHOLD_ZERO,
		TAKE_MIN_BETWEEN_PDU_AND_THRESHOLD
	}

	/**
	 * Specify the type of {@code value} and verify whether the value can be
	 * converted to this type.
	 * 
	 *
	 */
	public static enum ValueType {
		/**
		 * The type of {@code value} is integer (<code>int</code>).
		 */
		INTEGER, /**
		 * The type of {@code value} is double (<code>double</code>,
		 * <code>float</code>).
		 */
		DOUBLE, /**
		 * The type of {@code value} is {@code <code>True</code>|
		 * <code>False</code>} ignore case.
		 */
		BOOLEAN;

		@Override
		public String toString() {
			// This lower-cased form is what appears in the "Value is not %1$s" messages, for
			// example "double".
			return name().toLowerCase().replaceAll("_", " ");
		}
	}

	/**
	 * Specify the constraint of the {@code value}.
	 * 
	 *
	 */
	public static enum ValueConstraint {
		/**
		 * The range of {@code value} is non-negative.
		 */
		NON_NEGATIVE, /**
		 * The range of {@code value} is positive.
		 */
		POSITIVE;

		@Override
		public String toString() {
			return name().toLowerCase().replaceAll("_", " ");
		}
	}

	/**
	 * Specify the compare method between two values.
	 * 
	 *
	 */
	public static enum CompareConstraint {
		LESS_THAN, LESS_OR_EQUAL, EQUAL, LARGER_THAN, LARGER_OR_EQUAL
	};

	/**
	 * Validate support type.
	 * 
	 * @param property
	 *            - name of the property
	 * @param supportType
	 *            - support type of the property
	 * @throws ConsoleNotSupportedException
	 *             unsupported property
	 */
	static void validatePropertySupported(String property, SupportType supportType) throws ConsoleNotSupportedException {
		// SUPPORTED returns without effect; the property name is used only in the message.
		if (supportType == SupportType.NOT_SUPPORTED) {
			throw new ConsoleNotSupportedException(String.format("Not supported property %1$s", property),
					ConsoleErrorCode.ERR_CFG_UNSUPPORTED_PROPERTY);
		}
	}

	/**
	 * Check whether the value can be converted to a given type.
	 * 
	 * @param value
	 *            - value to be checked
	 * @param type
	 *            - given type of {@code value}
	 * @return {@code value} in canonical form if it can be converted to {@code type}.
	 * @throws ConsoleIllegalArgumentException
	 *             if {@code value} cannot be converted to a given type.
	 */
	public static String validateType(String value, ValueType type) throws ConsoleIllegalArgumentException {
		try {
			switch (type) {
			case INTEGER:
				// The round trip normalises the text, so "007" is returned as "7"; callers should
				// store the returned value rather than the input.
				return Integer.toString(Integer.parseInt(value));
			case DOUBLE:
				// Double.parseDouble trims whitespace and accepts forms such as "1e3", "NaN" and
				// "Infinity", and "1e3" comes back as "1000.0".
				return Double.toString(Double.parseDouble(value));
			case BOOLEAN:
				// The original spelling is returned unchanged, so "TRUE" is not rewritten to
				// "True".
				if ("True".equalsIgnoreCase(value) || "False".equalsIgnoreCase(value)) {
					break;
				} else {
					// Thrown only so that the shared catch below reports the bad boolean with the
					// same message and reason as a bad number.
					throw new NumberFormatException();
				}
			default:
				break;
			}
		} catch (NumberFormatException e) {
			throw new ConsoleIllegalArgumentException(String.format("Value is not %1$s", type),
					ConsoleIllegalArgumentExceptionReason.ILLEGAL_VAR_TYPE, ConsoleErrorCode.ERR_CFG_ILLEGAL_NUMBER);
		}
		// BOOLEAN and any unlisted type return the input string as it was passed in.
		return value;
	}

	/**
	 * A NaN value fails both comparisons, so it passes NON_NEGATIVE and POSITIVE alike.
	 */
	static void validateValueConstraint(double value, ValueConstraint range) throws ConsoleIllegalArgumentException {
		switch (range) {
		case NON_NEGATIVE:
			if (value < 0) {
				throw new ConsoleIllegalArgumentException(String.format("Value is not %1$s", range),
						ConsoleIllegalArgumentExceptionReason.ILLEGAL_RANGE, ConsoleErrorCode.ERR_CFG_NEGATIVE_NUMBER);
			}
			break;
		case POSITIVE:
			if (value <= 0) {
				throw new ConsoleIllegalArgumentException(String.format("Value is not %1$s", range),
						ConsoleIllegalArgumentExceptionReason.ILLEGAL_RANGE, ConsoleErrorCode.ERR_CFG_NOT_POSITIVE_NUMBER);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Check whether the value fall into a given range.
	 * 
	 * @param value
	 *            - value to checked, must be numeric and in String format
	 * @param range
	 *            - identify the range the value should fall in
	 * @throws ConsoleIllegalArgumentException
	 *             if the value does not fall into the range
	 * @throws NumberFormatException
	 *             if the value cannot be parsed as a number
	 */
	public static void validateValueConstraint(String value, ValueConstraint range) 
			throws ConsoleIllegalArgumentException, NumberFormatException {
		// NumberFormatException is left uncaught, unlike in validateType.
		validateValueConstraint(Double.parseDouble(value), range);
	}

	/**
	 * Check whether a port number is legal.
	 * 
	 * @param value
	 *            - value to be checked
	 * @throws ConsoleIllegalArgumentException
	 *             if {@code value} is out of range of [ 1 - 65535 ]
	 */
	public static void validatePortNumLegal(String value) throws ConsoleIllegalArgumentException {
		// A non-numeric value throws NumberFormatException rather than
		// ConsoleIllegalArgumentException.
		int portNum = Integer.parseInt(value);
		// The allowed range is 1 to 65535 inclusive; port 0 is rejected.
		if (portNum < MIN_PORT_NUM || portNum > MAX_PORT_NUM) {
			throw new ConsoleIllegalArgumentException("Value is not legal port number",
					ConsoleIllegalArgumentExceptionReason.ILLEGAL_PORT_NUMBER,
					ConsoleErrorCode.ERR_CFG_ILLEGAL_PORT);
		}
	}

	/**
	 * If value is illegal or not present, return true
	 */
	public static boolean validatePortNumLegalEx(String value) {
		try {
			if (value == null || value.length() == 0) {
				return true;
			}

			int portNum = Integer.parseInt(value);
			if (portNum < MIN_PORT_NUM || portNum > MAX_PORT_NUM) {
				return true;
			}

			return false;
		} catch (Exception ex) {
			return true;
		}
	}

	/**
	 * If value is illegal or not present, return true
	 */
	public static boolean validateHostNameOrIPEx(String value) {
		if (value == null || value.length() == 0) {
			return true;
		}
		if (value.length() > DEFAULT_LENGTH) {
			return true;
		}

		// todos: need more detailed valid check
		return false;
	}

	/**
	 * Check whether a string is an existent path.
	 * 
	 * @param value
	 *            - value to be checked
	 * @throws ConsoleIllegalArgumentException
	 *             if {@code value} is not a existent path
	 */
	public static void validateExistentDir(String value) throws ConsoleIllegalArgumentException {
		File dir = new File(value);
		if (!dir.isDirectory()) {
			throw new ConsoleIllegalArgumentException("Value is not an existent directory",
					ConsoleIllegalArgumentExceptionReason.ACCESS_DENIED,
					ConsoleErrorCode.ERR_CFG_NOT_DIR);
		}
	}

	/**
	 * Check whether a string is an existent file.
	 * 
	 * @param value
	 *            - value to be checked
	 * @throws ConsoleFileNotFoundException
	 *             if {@code value} is not a existent path
	 */
	static void validateExistentFile(String value) throws ConsoleFileNotFoundException {
		File file = new File(value);
		if (!file.isFile()) {
			throw new ConsoleFileNotFoundException("Value is not an existent directory",
					ConsoleErrorCode.ERR_CFG_NOT_FILE);
		}
	}

	/**
	 * Check whether value is a path, and can be read from.
	 * 
	 * @param value
	 *            - value to be checked
	 * @param filePath
	 *            - which part of {@code value} is a path
	 * @throws ConsoleIllegalArgumentException
	 *             if {@code value} is not an existent path.
	 */
	public static void validateCanReadFromPath(String value, FilePath filePath) throws ConsoleIllegalArgumentException {
		// With PARENT_PATH only the containing directory is checked, so a file that does not exist
		// yet can still pass.
		File path = getPath(value, filePath);
		if (!path.canRead()) {
			throw new ConsoleIllegalArgumentException(String.format("Can not read from %1$s", path.getName()),
					ConsoleIllegalArgumentExceptionReason.ACCESS_DENIED,
					ConsoleErrorCode.ERR_CFG_CANNOT_READ_PATH);
		}
	}

	/**
	 * Check whether value is a path, and can be written to.
	 * 
	 * @param value
	 *            - value to be checked
	 * @param filePath
	 *            - which part of {@code value} is a path
	 * @throws ConsoleIllegalArgumentException
	 *             if {@code value} is not a writable path.
	 */
	public static void validateCanWriteToPath(String value, FilePath filePath) throws ConsoleIllegalArgumentException {
		File path = getPath(value, filePath);
		if (!path.canWrite()) {
			throw new ConsoleIllegalArgumentException(String.format("Can not write to %1$s", path.getName()),
					ConsoleIllegalArgumentExceptionReason.ACCESS_DENIED,
					ConsoleErrorCode.ERR_CFG_CANNOT_WRITE_PATH);
		}
	}

	private static File getPath(String value, FilePath filePath) {
		File path = new File(value);
		switch (filePath) {
		case GIVEN_PATH:
			break;
		case PARENT_PATH:
			// A bare file name such as "out.log" has no parent, so the current working directory
			// is checked in its place.
			path = path.getParentFile();
			if (path == null) {
				path = new File(".");
			}
			break;
		default:
			break;
		}
		return path;
	}

	/**
	 * Check whether length of value is under some limit.
	 * 
	 * @param value
	 *            - a String object to be check
	 * @param length
	 *            - length limit
	 * @throws ConsoleIllegalArgumentException
	 *             if {@code value} is over length-limited
	 */
	public static void validateStringLengthLimited(String value, int length) throws ConsoleIllegalArgumentException {
		// UNLIMITED_LENGTH (-1) turns the check off; any other limit is inclusive, so a value of
		// exactly that length passes.
		if (length != UNLIMITED_LENGTH) {
			// A null value throws NullPointerException here.
			if (value.length() > length) {
				throw new ConsoleIllegalArgumentException(String.format(
						"Value cannot be over %1$s characters", length),
						ConsoleIllegalArgumentExceptionReason.OUT_OF_BOUND,
						ConsoleErrorCode.ERR_CFG_STRING_TOO_LONG);
			}
		}
	}

	/**
	 * If the length of value is over the length limit, return true, otherwise
	 * return false
	 */
	public static boolean validateStringLengthLimitedEx(String value, int length) {
		if (length == UNLIMITED_LENGTH) {
			return false;
		}

		if (value.length() > length) {
			return true;
		}
		return false;
	}

	/**
	 * Check whether a string is not empty. Empty means a string equals "".
	 * 
	 * @param value
	 *            - String object to be checked
	 * @throws ConsoleIllegalArgumentException
	 *             if {@code value} is empty
	 */
	public static void validateNotEmptyString(String value) throws ConsoleIllegalArgumentException {
		// Only "" is rejected; a string of spaces passes, and null throws NullPointerException.
		if (value.isEmpty()) {
			throw new ConsoleIllegalArgumentException("Value cannot be \"\"",
					ConsoleIllegalArgumentExceptionReason.NULL_VALUE,
					ConsoleErrorCode.ERR_CFG_STRING_EMPTY);
		}
	}

	/**
	 * Check whether a string is a legal username.
	 * 
	 * @param value
	 *            - String object to be checked
	 * @throws ConsoleIllegalArgumentException
	 *             if username length is over the limit of 255
	 */
	public static void validateUsername(String value) throws ConsoleIllegalArgumentException {
		validateStringLengthLimited(value, USERNAME_LENGTH);

		// TODO: check illegal char
	}

	public static boolean validateUsernameEx(String value) {
		return validateStringLengthLimitedEx(value, USERNAME_LENGTH);
	}

	/**
	 * Check whether a string is a legal password.
	 * 
	 * @param value
	 *            - String object to be checked
	 * @throws ConsoleIllegalArgumentException
	 *             if password length is over the limit of 255
	 */
	public static void validatePassword(String value) throws ConsoleIllegalArgumentException {
		validateStringLengthLimited(value, PASSWORD_LENGTH);
		// TODO: check illegal char
	}

	public static boolean validatePasswordEx(String value) {
		return validateStringLengthLimitedEx(value, PASSWORD_LENGTH);
	}

	public static void validateLocation(String value) throws ConsoleIllegalArgumentException {
		try {
			validateType(value, ValueType.DOUBLE);
			validateValueConstraint(value, ValueConstraint.POSITIVE);
		} catch (ConsoleIllegalArgumentException e) {
			// Reached only when the value is not a positive double, whether it failed to parse or
			// parsed as zero or below. The fallback format is three comma-separated fields, for
			// example "12,AB,3".
			String[] valueList = value.split(",");

			// String.split never returns null, so this branch cannot be taken and the length check
			// below does the real work.
			if (valueList == null) {
				throw new ConsoleIllegalArgumentException(String.format(
						"Locality string %1$s format is illegal", value),
						ConsoleIllegalArgumentExceptionReason.ILLEGAL_FORMAT,
						ConsoleErrorCode.ERR_CFG_ILLEGAL_LOCATION_FORMAT);
			}

			// Trailing empty fields are dropped by split, so "12,AB," yields two fields and is
			// rejected here.
			if (valueList.length != 3) {
				throw new ConsoleIllegalArgumentException(String.format(
						"Locality string %1$s format is illegal, missing coodinate", value),
						ConsoleIllegalArgumentExceptionReason.ILLEGAL_FORMAT,
						ConsoleErrorCode.ERR_CFG_ILLEGAL_LOCATION_FORMAT);
			}

			// check the 2nd field is like rack letter
			if (valueList[1].length() != 2 ||
					(valueList[1].length() == 2 &&
					!(Character.isLetter(valueList[1].charAt(0))
							&& Character.isLetter(valueList[1].charAt(1))))) {
				throw new ConsoleIllegalArgumentException(String.format(
						"Locality string %1$s format is illegal, the second coordinate is not two letters", value),
						ConsoleIllegalArgumentExceptionReason.ILLEGAL_FORMAT,
						ConsoleErrorCode.ERR_CFG_ILLEGAL_LOCATION_FORMAT);
			}

			// check the first and third fields is digits
			try {
				int c1 = Integer.parseInt(valueList[0]);
				if (c1 < 0) {
					throw new ConsoleIllegalArgumentException(String.format(
							"Locality string %1$s format is illegal, the first coordinate is negative", value),
							ConsoleIllegalArgumentExceptionReason.ILLEGAL_FORMAT,
							ConsoleErrorCode.ERR_CFG_NEGATIVE_NUMBER);
				}

				int c3 = Integer.parseInt(valueList[2]);
				if (c3 < 0) {
					throw new ConsoleIllegalArgumentException(String.format(
							"Locality string %1$s format is illegal, the third coordinate is negative", value),
							ConsoleIllegalArgumentExceptionReason.ILLEGAL_FORMAT,
							ConsoleErrorCode.ERR_CFG_NEGATIVE_NUMBER);
				}
			} catch (NumberFormatException ex) {
				throw new ConsoleIllegalArgumentException(String.format(
						"Locality string %1$s format is illegal, some coordinate is not interger", value),
						ConsoleIllegalArgumentExceptionReason.ILLEGAL_FORMAT,
						ConsoleErrorCode.ERR_CFG_ILLEGAL_NUMBER);
			}

			// The three-field form passed every check; returning ends the fallback, while the
			// numeric form exits the try normally.
			return;
		}
	}

	/**
	 * Check whether an integer value is allowed.
	 * 
	 * @param value
	 *            - value to be checked
	 * @param minRange
	 *            - optional
	 * @param maxRange
	 *            - optional
	 * @param defaultValue
	 *            - optional
	 * @throws ConsoleIllegalArgumentException
	 *             if {@code value} not between {@code minRange} and
	 *             {@code maxRange}, or {@code value} is neither
	 *             {@code defaultValue} nor between {@code minRange} and
	 *             {@code maxRange}.
	 * 
	 */
	static void validateRange(int value, Integer minRange, Integer maxRange, Integer defaultValue)
			throws ConsoleIllegalArgumentException {
		// A value equal to the default is accepted even when it lies outside [minRange, maxRange],
		// so a sentinel such as -1 can coexist with a positive range.
		if ((defaultValue != null) && (value == defaultValue)) {
			return;
		}
		// Both bounds are inclusive and each is optional; with both null every value passes.
		if (minRange != null) {
			if (value < minRange) {
				if (defaultValue == null) {
					// When minRange or maxRange is null, the message prints "null" for the missing
					// bound.
					throw new ConsoleIllegalArgumentException(String.format("Value is not between %1$s and %2$s", minRange, maxRange),
							ConsoleIllegalArgumentExceptionReason.ILLEGAL_RANGE,
							ConsoleErrorCode.ERR_CFG_INT_OUT_OF_RANGE);
				} else {
					// Always true at this point, because a value equal to defaultValue has already
					// returned above.
					if (value != defaultValue) {
						throw new ConsoleIllegalArgumentException(String.format(
								"Value is neither %1$s nor between %2$s and %3$s", defaultValue, minRange, maxRange),
								ConsoleIllegalArgumentExceptionReason.ILLEGAL_RANGE,
								ConsoleErrorCode.ERR_CFG_INT_OUT_OF_RANGE);
					}
				}
			}
		}
		if (maxRange != null) {
			if (value > maxRange) {
				if (defaultValue == null) {
					throw new ConsoleIllegalArgumentException(String.format("Value is not between %1$s and %2$s", minRange, maxRange),
							ConsoleIllegalArgumentExceptionReason.ILLEGAL_RANGE,
							ConsoleErrorCode.ERR_CFG_INT_OUT_OF_RANGE);
				} else {
					if (value != defaultValue) {
						throw new ConsoleIllegalArgumentException(String.format(
								"Value is neither %1$s nor between %2$s and %3$s", defaultValue, minRange, maxRange),
								ConsoleIllegalArgumentExceptionReason.ILLEGAL_RANGE,
								ConsoleErrorCode.ERR_CFG_INT_OUT_OF_RANGE);
					}
				}
			}
		}
	}

	/**
	 * Check whether an integer value is allowed.
	 * 
	 * @param value
	 *            - value to be checked, in String format
	 * @param minRange
	 *            - optional
	 * @param maxRange
	 *            - optional
	 * @param defaultValue
	 *            - optional
	 * @throws ConsoleIllegalArgumentException
	 *             if {@code value} not between {@code minRange} and
	 *             {@code maxRange}, or {@code value} is neither
	 *             {@code defaultValue} nor between {@code minRange} and
	 *             {@code maxRange}. Notice: the method will also throw the
	 *             {@code NumberFormatException} if it cannot parse {@code value}
	 *             to an integer.
	 */
	public static void validateRange(String value, Integer minRange, Integer maxRange, Integer defaultValue)
			throws ConsoleIllegalArgumentException {
		// Integer.parseInt throws NumberFormatException on null, on empty input or on text outside
		// the int range; that exception is not converted into ConsoleIllegalArgumentException.
		validateRange(Integer.parseInt(value), minRange, maxRange, defaultValue);
	}

	/**
	 * Compare two given strings.
	 * 
	 * @return true if the two values are different, otherwise false.
	 */
	public static boolean areDifferent(String oldValue, String newValue) {
		// Null-safe comparison in which two nulls count as equal.
		if (oldValue == null)
			return newValue != null;
		return !oldValue.equals(newValue);
	}

	public static void validateDescription(String value) throws ConsoleIllegalArgumentException {
		validateStringLengthLimited(value, DESCRIPTION_LENGTH);
	}
}
