package com.zenlanor.takedownload;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * https的域名校验：hostnameVerify()在每次https连接前调用，按类型设置HttpsURLConnection的默认HostnameVerifier
 */
public class SSLUtils {

	/** 0 (the default): the platform's own verifier checks the name against the certificate. */
	public static final int VERIFY_TYPE_DEFAULT = 0;
	/** 1: only the names added with AddHostnameForVerify are accepted, every other name is refused. */
	public static final int VERIFY_TYPE_ADDED_NAMES = 1;
	/** 2: any name is accepted (no hostname check). */
	public static final int VERIFY_TYPE_ANY = 2;

	private static final HostnameVerifier _platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	private static final HostnameVerifier _addedNamesVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return _hostnames.contains(hostname.toLowerCase(Locale.ROOT));
		}
	};

	private static final HostnameVerifier _anyNameVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	private static final Set<String> _hostnames = Collections.synchronizedSet(new HashSet<String>());

	private static volatile int _verifyType = VERIFY_TYPE_DEFAULT;

	/**
	 * Installs the verifier of the current type as HttpsURLConnection's default, so the
	 * connection opened next uses it. A type other than 1 or 2 uses the platform's verifier.
	 */
	public static void hostnameVerify() {
		HostnameVerifier verifier;
		if (_verifyType == VERIFY_TYPE_ADDED_NAMES) {
			verifier = _addedNamesVerifier;
		} else if (_verifyType == VERIFY_TYPE_ANY) {
			verifier = _anyNameVerifier;
		} else {
			verifier = _platformVerifier;
		}
		HttpsURLConnection.setDefaultHostnameVerifier(verifier);
	}

	/** Names are compared without case. */
	public static void addHostname(String hostname) {
		_hostnames.add(hostname.toLowerCase(Locale.ROOT));
	}

	public static void ClearHostnameForVerify() {
		_hostnames.clear();
	}

	public static void setHostnameVerifyType(int type) {
		_verifyType = type;
	}
}
