// Stand-in for the Webtrends mobile analytics library's IllegalWebtrendsParameterValueException,
// which no registry here serves: a data collector event given a missing name.
package com.webtrends.mobile.analytics;

public class IllegalWebtrendsParameterValueException extends Exception {

	public IllegalWebtrendsParameterValueException(String message) {
		super(message);
	}
}
