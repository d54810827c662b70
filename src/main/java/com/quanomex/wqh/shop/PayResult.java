package com.quanomex.wqh.shop;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The answer of the Alipay payment, in the form resultStatus={9000};memo={...};result={...}.
 * resultStatus "9000" is paid, "8000" is waiting for confirmation; anything else is not paid.
 */
public class PayResult {
	/** key={value}, up to the next ";key={" or the end, so a value may hold ';' or braces. */
	private static final Pattern PAIR = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)",
			Pattern.DOTALL);

	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		Matcher matcher = PAIR.matcher(rawResult);
		// Keys other than resultStatus and result, such as memo, are skipped. A missing key leaves
		// its field null. "resultStatus={9000};result={a;b}" gives "9000" and "a;b".
		while (matcher.find()) {
			if (matcher.group(1).equals("resultStatus")) {
				resultStatus = matcher.group(2);
			} else if (matcher.group(1).equals("result")) {
				result = matcher.group(2);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
