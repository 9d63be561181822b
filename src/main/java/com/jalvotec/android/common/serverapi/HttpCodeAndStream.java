/*
 * One HTTP response: the status code, URL, request id, headers, and a body that is read from
 * inputStream at most once and then cached as text.
 */
package com.jalvotec.android.common.serverapi;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

public class HttpCodeAndStream {

	public int code;
	public String url;
	public String xRequestId;
	public HashMap<String, String> headers = new HashMap<String, String>();
	public String data;
	public InputStream inputStream;
	public String asString=null;

	public String asString() {

		if (asString!=null)
			return asString;

		// The "\\A" delimiter makes the Scanner return the whole stream as one token, and an empty
		// stream yields "".
		Scanner s = new Scanner(inputStream).useDelimiter("\\A");
		String text = s.hasNext() ? s.next() : "";

		try {
			inputStream.close();
		} catch (Exception e) {

		}
		return asString = text;
	}

}
