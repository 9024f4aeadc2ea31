package com.ixdavel.tt.trans;

import java.nio.charset.StandardCharsets;

public class Base64 {
	// Standard Base64 of the text's UTF-8 bytes, as the proxy's Basic authorization header takes it.
	public static byte[] encode(String s)
	{
		return java.util.Base64.getEncoder().encode(s.getBytes(StandardCharsets.UTF_8));
	}
}
