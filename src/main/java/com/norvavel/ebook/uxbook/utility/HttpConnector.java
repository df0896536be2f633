/*
 * Decides whether a network is usable and performs HTTP GET requests, routing them through a
 * carrier WAP proxy when the preferred APN calls for one. getCurrentUsedAPNType reads the
 * preferred APN row and classifies it. buildClient uses that type to set up an Apache
 * DefaultHttpClient for getRequest and getRequestStream. choiceConn and proxyConn use it to set up
 * an HttpURLConnection for getConnectionRequest and getConnectionRequestStream. The APN lookup
 * also leaves its proxy and port in static fields shared across calls.
 */
package com.norvavel.ebook.uxbook.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpConnector {
	static String tag = "HttpConnector";
	/**
	 * These proxy hosts pair with the CTWAP and CMWAP APN types. PORT is a string, so buildClient
	 * parses it to the int 80 on each call.
	 */
	public static final String CTPROXY = "10.0.0.200";
	public static final String CMPROXY = "10.0.0.172";
	public static final String PORT = "80";
	/**
	 * Both fields are overwritten on every testGSMWLAN call, and both are fetched from the same
	 * system service.
	 */
	private static TelephonyManager mtelephonyManager, mtelephonyManager2;

	/**
	 * 测试SIM卡和wlan是否可用
	 * 
	 * @param ctx
	 */
	public static boolean testGSMWLAN(Context ctx) {
		// 检测sim卡
		mtelephonyManager = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		mtelephonyManager2 = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		int nSimState = mtelephonyManager.getSimState();
		int nSimStateGsm = mtelephonyManager2.getSimState();
		// 检测wifi的状态
		WifiManager wifiManager = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);
		int nWiFiState = wifiManager.getWifiState();
		// Wi-Fi counts unless it is fully disabled, so the enabling, disabling and unknown states
		// also return true. Otherwise either SIM state must be ready. Only hardware state is
		// checked, not an actual connection.
		if (nWiFiState != WifiManager.WIFI_STATE_DISABLED
				|| nSimState == TelephonyManager.SIM_STATE_READY
				|| nSimStateGsm == TelephonyManager.SIM_STATE_READY) {
			return true;
		}
		return false;
	}

	public static boolean testWifi(Context ctx) {
		boolean netState = false;
		ConnectivityManager mConnectivity = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		// When background data is off, the result stays false even if a network is active.
		if (info != null && mConnectivity.getBackgroundDataSetting()) {
			int netType = info.getType();
			int netSubType = info.getSubtype();
			Log.d(tag, "netType:" + netType + " netSubType:" + netSubType);
			if (ConnectivityManager.TYPE_WIFI == netType) {
				Log.d(tag, "TYPE_WIFI");
				// Only Wi-Fi can produce true here; a connected mobile network returns false.
				netState = info.isConnectedOrConnecting();
			}

		} else {
			Log.d(tag,
					"!mConnectivity.getBackgroundDataSetting()"
							+ mConnectivity.getBackgroundDataSetting());
		}
		return netState;
	}

	/**
	 * 测试网络是否可用
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean testNetworkState(Context ctx) {
		boolean netState = false;
		ConnectivityManager mConnectivity = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		if (info != null && mConnectivity.getBackgroundDataSetting()) {
			int netType = info.getType();
			int netSubType = info.getSubtype();
			Log.d(tag, "netType:" + netType + " netSubType:" + netSubType);
			// Every mobile subtype ends in the same isConnectedOrConnecting result, so the CDMA,
			// GPRS and EVDO branches differ only in what they log. Types that are neither Wi-Fi
			// nor mobile return false.
			if (ConnectivityManager.TYPE_WIFI == netType) {
				Log.d(tag, "TYPE_WIFI");
				netState = info.isConnectedOrConnecting();
			} else if (netType == ConnectivityManager.TYPE_MOBILE
					&& TelephonyManager.NETWORK_TYPE_CDMA == netSubType) {
				Log.d(tag, "NETWORK_TYPE_CDMA");
				netState = info.isConnectedOrConnecting();
			} else if (netType == ConnectivityManager.TYPE_MOBILE
					&& TelephonyManager.NETWORK_TYPE_GPRS == netSubType) {
				Log.d(tag, "NETWORK_TYPE_GPRS");
				netState = info.isConnectedOrConnecting();
			} else if (netType == ConnectivityManager.TYPE_MOBILE
					&& TelephonyManager.NETWORK_TYPE_EVDO_0 == netSubType) {
				Log.d(tag, "NETWORK_TYPE_EVDO_0");
				netState = info.isConnectedOrConnecting();
			} else if (netType == ConnectivityManager.TYPE_MOBILE
					&& TelephonyManager.NETWORK_TYPE_EVDO_A == netSubType) {
				Log.d(tag, "NETWORK_TYPE_EVDO_A");
				netState = info.isConnectedOrConnecting();
			} else if (netType == ConnectivityManager.TYPE_MOBILE) {
				// UMTS, HSPA, LTE and the other mobile networks
				netState = info.isConnectedOrConnecting();
			}
		} else {
			Log.d(tag,
					"!mConnectivity.getBackgroundDataSetting()"
							+ mConnectivity.getBackgroundDataSetting());
		}
		return netState;
	}

	/**
	 * 构建轻量级的客户端HTTPCLIENT
	 * 
	 * @return DefaultHttpClient
	 */
	private static DefaultHttpClient buildClient(Context ctx) {
		HttpHost proxy = null;
		APNType apnType = getCurrentUsedAPNType(ctx);
		Log.d(tag, APNType.CTWAP + " " + apnType.name().toString() + " "
				+ APNType.CTWAP.equals(apnType));
		// Port 80 comes from PORT. An APN other than CTWAP or CMWAP leaves proxy null, so the
		// connection is direct.
		if (APNType.CTWAP.equals(apnType)) {
			proxy = new HttpHost(CTPROXY, Integer.parseInt(PORT));
		} else if (APNType.CMWAP.equals(apnType)) {
			proxy = new HttpHost(CMPROXY, Integer.parseInt(PORT));
		}
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is
		// established.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for
		// data.
		int timeoutSocket = 1000 * 60 * 60;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		// Even with a WAP APN preferred, requests go direct while Wi-Fi is connected or
		// connecting.
		if (!HttpConnector.testWifi(ctx) && proxy != null) {
			httpclient.getParams().setParameter("http.route.default-proxy",
					proxy);
		}
		return httpclient;
	}

	/**
	 * Returns the trimmed body on status 200 and "Error Response: " plus the status line on any
	 * other status. Any exception gives an empty string, so an empty body and a failure look the
	 * same to the caller.
	 */
	public static String getRequest(String uriAPI, Context ctx) {
		Log.d(tag, "getRequest:");
		Log.d(tag, uriAPI);
		DefaultHttpClient httpclient = null;
		try {
			httpclient = buildClient(ctx);
			HttpGet req = new HttpGet(uriAPI);
			HttpResponse rsp = httpclient.execute(req);
			if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The body is read fully here because the finally block shuts the connection
				// manager down before the caller sees the result.
				String strResult = EntityUtils.toString(rsp.getEntity());
				Log.d("getRequest", strResult);
				return strResult.trim();
			} else {
				return "Error Response: " + rsp.getStatusLine().toString();
			}
		} catch (Exception e) {
			Log.e(tag, e.toString());
		} finally {
			if (httpclient != null) {
				// Each call builds and discards its own client, so no connections are pooled
				// between requests.
				httpclient.getConnectionManager().shutdown();
				Log.d(tag, "httpclient.shutdown()");
			}
		}
		return "";
	}

	public static InputStream getRequestStream(String uriAPI, Context ctx) {
		Log.d(tag, "getRequestStream:" + uriAPI);
		DefaultHttpClient httpclient = null;
		InputStream is = null;
		try {
			httpclient = buildClient(ctx);
			HttpGet req = new HttpGet(uriAPI);
			HttpResponse rsp = httpclient.execute(req);
			if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// Buffering the whole body in memory keeps the returned stream readable after the
				// client shuts down in finally, but the full download is held in RAM.
				byte[] b = EntityUtils.toByteArray(rsp.getEntity());
				is = new ByteArrayInputStream(b);
			} else {
				// A non-200 status returns null, and so does an IOException, so callers must
				// handle null.
				return null;
			}
		} catch (IOException e) {
			Log.e(tag, "ioexcep====" + e.toString());
		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
				Log.d(tag, "httpclient.shutdown()");
			}
		}
		return is;
	}

	private static HttpURLConnection choiceConn(String uriAPI, Context ctx)
			throws MalformedURLException, IOException {
		Log.d(tag, "choiceConn");
		HttpURLConnection conn = null;
		APNType apnType = getCurrentUsedAPNType(ctx);
		// CTWAP and CMWAP go through proxyConn with their own proxy host. Every other type,
		// including Unknow, opens a direct connection.
		if (APNType.CTWAP.equals(apnType)) {
			conn = proxyConn(uriAPI, CTPROXY);
		} else if ("CTNET".equals(apnType)) {
			conn = (HttpURLConnection) new URL(uriAPI).openConnection();
		} else if (APNType.CMWAP.equals(apnType)) {
			conn = proxyConn(uriAPI, CMPROXY);
		} else if ("CMWNET".equals(apnType)) {
			conn = (HttpURLConnection) new URL(uriAPI).openConnection();
		} else {
			conn = (HttpURLConnection) new URL(uriAPI).openConnection();
		}
		return conn;
	}

	/**
	 * Returns null if proxyConn could not open a connection, the trimmed body on status 200, and
	 * "Error Response" on any other status. Any exception gives an empty string.
	 */
	public static String getConnectionRequest(String uriAPI, Context ctx) {
		Log.d(tag, "getConnectionRequest");
		String strResult = "";
		try {
			HttpURLConnection conn = choiceConn(uriAPI, ctx);
			if (conn == null) {
				return null;
			}
			conn.setDoInput(true);
			conn.connect();
			Log.d(tag, "conn.getResponseCode() " + conn.getResponseCode());
			if (conn.getResponseCode() == HttpStatus.SC_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;)
					b.write(buf, 0, n);
				in.close();
				conn.disconnect();
				// Bytes are decoded with the platform default charset.
				strResult = new String(b.toByteArray());
				Log.d(tag, "strResult:" + strResult);
				strResult = strResult.trim();
			} else {
				strResult = "Error Response";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}

	public static InputStream getConnectionRequestStream(String uriAPI, Context ctx) {
		Log.d(tag, "getConnectionRequestStream");
		// Unlike getConnectionRequest, the status code is not checked, and the stream is returned
		// open with the connection still up, so the caller must close it. An IOException,
		// including one thrown by getInputStream on an error status, yields null.
		InputStream is = null;
		try {
			HttpURLConnection conn = choiceConn(uriAPI, ctx);
			if (conn == null) {
				return null;
			}
			conn.setDoInput(true);
			conn.connect();
			Log.d(tag, "conn===" + conn);
			is = conn.getInputStream();
		} catch (IOException e) {
			Log.e(tag, "ioexcep====" + e.toString());
		}
		return is;
	}

	public static HttpURLConnection proxyConn(String uriAPI, String proxy) {
		Log.d(tag, "proxyConnForCM");
		HttpURLConnection conn = null;
		String urlt = uriAPI;
		// No port is appended, so the proxy is reached on the http default port 80.
		String pUrl = "http://" + proxy;
		// 请求发往代理地址，原主机名放入Host和X-Online-Host头
		urlt = urlt.replace("http://", "");
		pUrl += urlt.substring(urlt.indexOf("/"));
		urlt = urlt.substring(0, urlt.indexOf("/"));
		Log.d(tag, "pUrl===" + pUrl + " urlt===" + urlt);
		try {
			URL url = new URL(pUrl);
			// openConnection does not connect yet, so the headers set below go out with the first
			// request.
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Host", urlt);
			conn.setRequestProperty("X-Online-Host", urlt);
			Log.d(tag, "conn===" + conn);
		} catch (IOException e) {
			Log.d(tag, "ioexcep====" + e.toString());
		}
		return conn;
	}

	public enum APNType {
		/**
		 * Unknow is the fallback whenever no APN row matches. The leading underscore is needed
		 * because Java identifiers cannot start with a digit.
		 */
		CMWAP, CMNET, Unknow, CTWAP, CTNET, _3GNET, _3GWAP
	}
	static Uri PREFERRED_APN_URI = Uri
			.parse("content://telephony/carriers/preferapn");
	/**
	 * These are set only from non-empty APN values and never cleared. They keep the last non-empty
	 * proxy and port seen, even after the APN changes.
	 */
	static String proxyAddress = "";
	static String proxyPort = "";

	public static APNType getCurrentUsedAPNType(Context ctx) {
		Log.d(tag, "getCurrentUsedAPNType");
		APNType _type = APNType.Unknow;
		try {
			ContentResolver cr = ctx.getContentResolver();
			Cursor cursor = cr.query(PREFERRED_APN_URI, new String[] { "_id",
					"name", "apn", "proxy", "port" }, null, null, null);
			// An empty result leaves the cursor after the last row, so Unknow is returned.
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				cursor.close();
				return _type;
			} else {

				String id = cursor.getString(0);
				String name = cursor.getString(1);
				String apn = cursor.getString(2);
				String proxy = cursor.getString(3);
				String port = cursor.getString(4);

				if (!StringUtils.isEmpty(proxy)) {
					proxyAddress = proxy;
				}
				if (!StringUtils.isEmpty(port)) {
					proxyPort = port;
				}
				Log.d(tag, id + " proxy:" + proxy + " prot:" + port + " apn:"
						+ apn);
				// The cursor is closed once all five columns are copied, since the matching below
				// uses only the local strings.
				cursor.close();

				// 名称匹配但代理设置不符时继续检查下一种类型
				if ("CTWAP".equals(apn.toUpperCase())
						|| "CTWAP".equals(name.toUpperCase())) {
					if (!StringUtils.isEmpty(proxy)
							&& !StringUtils.isEmpty(port)) {
						_type = APNType.CTWAP;
						return _type;
					}
				}
				if ("CTNET".equals(apn.toUpperCase())
						|| "CTNET".equals(name.toUpperCase())) {
					if (StringUtils.isEmpty(proxy)
							&& StringUtils.isEmpty(port)) {
						_type = APNType.CTNET;
						return _type;
					}
				}
				if ("CMWAP".equals(apn.toUpperCase())
						|| "CMWAP".equals(name.toUpperCase())) {
					if (!StringUtils.isEmpty(proxy)
							&& !StringUtils.isEmpty(port)) {
						_type = APNType.CMWAP;
						return _type;
					}
				}
				if ("CMNET".equals(apn.toUpperCase())
						|| "CMNET".equals(name.toUpperCase())) {
					if (StringUtils.isEmpty(proxy)
							&& StringUtils.isEmpty(port)) {
						_type = APNType.CMNET;
						return _type;
					}
				}
				if ("3GWAP".equals(apn.toUpperCase())
						|| "3GWAP".equals(name.toUpperCase())) {
					if (!StringUtils.isEmpty(proxy)
							&& !StringUtils.isEmpty(port)) {
						_type = APNType._3GWAP;
						return _type;
					}
				}
				if ("3GNET".equals(apn.toUpperCase())
						|| "3GNET".equals(name.toUpperCase())) {
					if (StringUtils.isEmpty(proxy)
							&& StringUtils.isEmpty(port)) {
						_type = APNType._3GNET;
						return _type;
					}
				}
			}
		} catch (Exception e) {
			// Any exception, such as a null cursor or a null apn or name column, yields Unknow.
			Log.e(tag, "getCurrentUsedAPNTypeException");
			_type = APNType.Unknow;
		}
		return _type;
	}

}
