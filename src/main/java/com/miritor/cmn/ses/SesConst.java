/*
 * Constants shared by the session layer: the server endpoint and upload address, timeouts in
 * milliseconds, buffer size, result codes, network types, connector states, the request/response
 * marker carried in message types, and the text encoding.
 */
package com.miritor.cmn.ses;

public interface SesConst {
	
	public final static String IP = "msg.service.example";
	public final static int PORT = 80;
	public final static String UPLOAD_URL = "http://img.service.example/upload.php";
	
	public static final long DEFAULT_SES_TIMEOUT_MSEC = 10000;
	public static final long SEND_TIMEOUT_SAFE_MSEC = 3000;
	public static final long IDLE_TIMEOUT_MSEC = 600000;
	public static final long LOGIN_TIMEOUT_MSEC = 30000;

	/**
	 * Serves both as the socket read timeout and as the connector's idle pause.
	 */
	public static final int READ_TIMEOUT_MS = 100;

	/**
	 * Size of the connector's read and write buffers, so it is also the upper limit on one
	 * outgoing frame.
	 */
	public static final int BYTES_BUFFER_SIZE = 8192;

	public static final int DEBUG_PERIOD_MSEC = 3000;
	
	public static final int RECONNECT_DELAY_MSEC = 1000;

	public static final int SELECT_DELAY_TIMEOUT_MS = READ_TIMEOUT_MS ;
	
	/**
	 * FDR 전용 사용자 프로세스 반환코드
	 */
	public static final int RESULT_NONE = -1;
	public static final int RESULT_CONN_ERR = -900;
	public static final int RESULT_HTTP_RES_UNKNOWN = -901;
	public static final int RESULT_SUCCESS = 0;
	
	public static final int RT_NONE = -1;
	

	// Network Type
	public static final int NET_TYPE_NONE = -1; 
	public static final int NET_TYPE_MOBILE = 0;
	public static final int NET_TYPE_WIFI = 1;
	
	public static final String NET_TYPE_STR_WIFI = "WIFI";
	public static final String NET_TYPE_STR_MOBILE = "MOBILE";
	
	
	// Connector Status
	public static final int CONNECTOR_STATUS_DISCONNECTED = 0;
	public static final int CONNECTOR_STATUS_CONNECTING = 1;
	public static final int CONNECTOR_STATUS_CONNECTED = 2;

	
	// 요청/응답 구분
	public static final short GBN_REQ = 1;
	public static final short GBN_RES = 2; 
	
	/**
	 * Charset used to turn message bodies into bytes.
	 */
	public static final String ENCODING = "UTF-8";
}
