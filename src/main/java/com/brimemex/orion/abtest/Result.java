/*
 * String status codes; ResManager returns SUCCESS when it finishes.
 */
package com.brimemex.orion.abtest;

public class Result {
	public final static String SUCCESS = "OK";
	public static final String ERROR_UNKNOWN = "errUnknown";
	public static final String ERROR_INVALID_PARAM = "errParam";
}
