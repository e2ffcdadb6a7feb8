/*
 * Runs one TLS session to the configured host and port on its own thread. A single loop alternates
 * a short read, whose bytes go to the RecvQ, with at most one write taken from the SendQ. Until
 * SesManager reports registering or authenticated, only the auth object is sent; after that, data
 * objects are polled from the queue. SesManager hears of the connection through whenConnected once
 * the streams exist, and through whenDisconnected from the finally block, however the loop ends.
 * disconnect ends the loop from outside and closes the socket.
 */
package com.miritor.cmn.ses;

import android.content.DialogInterface;

import com.miritor.R;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SesConnector extends Thread {

	/**
	 * Both flags are reset at the start of each pass; when neither is set by the end of the pass,
	 * the loop pauses before trying again.
	 */
	boolean isWrote;
	boolean isRead;
	/**
	 * Identity used in every log line and passed to the SesManager callbacks; it is assigned only
	 * when run starts, so toString shows 0 before that.
	 */
	int hashcode;

	// connector 상태 값
	int status;

	private String svrHost = null;
	private int svrPort = 0;
	private SendQ sendQ = null;
	private RecvQ recvQ = null;

	IRecvDataHelper helper = null;

	private Socket sock = null;
	private BufferedInputStream bis = null;
	private BufferedOutputStream bos = null;
	
	private boolean goOn = true;
	private ByteBuffer bytbuf = null;
	private byte[] bytarybuf = null;

	/**
	 * Holds ", authObj is null." while authentication is pending and no auth object is queued; it
	 * is cleared as soon as any object is taken.
	 */
	private String authMsg = null;

	private int netType;

	private Timer logTimer;

	/**
	 * Status starts as disconnected; the daemon timer created here is cancelled and nulled by
	 * disconnect.
	 */
	SesConnector(String svrHost, int svrPort, SendQ sendQ, RecvQ recvQ, IRecvDataHelper helper, int netType) {

		this.svrHost = svrHost;
		this.svrPort = svrPort;
		this.sendQ = sendQ;
		this.recvQ = recvQ;
		this.helper = helper;
		this.status = SesConst.CONNECTOR_STATUS_DISCONNECTED;
		this.netType = netType;
		this.logTimer = new Timer("SC_LT", true);
		
	};

	@Override
	public void run() {
		hashcode = hashCode();
		FdrUtil.log("SesConnector started , netType=" + FdrUtil.netTypeToText(netType)+ " [" + hashcode + "]");

		// disconnect nulls the timer, so it is recreated here when disconnect ran before this
		// thread started.
		if(logTimer == null) {
			logTimer = new Timer("SC_LT", true);
		}

		logTimer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0, SesConst.DEBUG_PERIOD_MSEC);
		
		// Built before connecting so that the finally block can report the same address to
		// whenDisconnected even when connect throws.
		InetSocketAddress addr = new InetSocketAddress(svrHost, svrPort);
		
		try {
			sock = connect();
			
			bos = new BufferedOutputStream(sock.getOutputStream(), SesConst.BYTES_BUFFER_SIZE);
			bis = new BufferedInputStream(sock.getInputStream(), SesConst.BYTES_BUFFER_SIZE);

			// The 100 ms timeout makes read return through SocketTimeoutException, so a quiet
			// server cannot block the write step.
			sock.setSoTimeout(SesConst.READ_TIMEOUT_MS);

			status = SesConst.CONNECTOR_STATUS_CONNECTED;

			// 접속성공, state변경 처리 
			SesManager.whenConnected(addr, this.netType, hashcode);

			// Allocated once and reused on every pass; a single outgoing frame must fit in 8192
			// bytes.
			bytbuf = ByteBuffer.allocate(SesConst.BYTES_BUFFER_SIZE);
			bytarybuf = new byte[SesConst.BYTES_BUFFER_SIZE];
			
			while (goOn) {

				isWrote = false;
				isRead = false;
				
				// read
				try {
					// bytarybuf is reused, so only readLen bytes are copied out; a 20-byte read
					// offers a new 20-byte array to the RecvQ.
					int readLen = bis.read(bytarybuf);
					
					if(readLen > 0) {
						byte[] readBytes = new byte[readLen];
						System.arraycopy(bytarybuf, 0 , readBytes, 0, readBytes.length);
						recvQ.offerBytes(readBytes);
	
						isRead = true;
					}
					else {
						if(readLen < 0) {
							// EOF becomes an IOException, which lands in the generic catch, so the
							// finally block closes and reports the connection.
							throw new IOException("SesConnector: got EOF!("+ readLen +") [" + hashcode + "]");
						}
						else {
							FdrUtil.log("SesConnector: redLen=0 [" + hashcode + "]");
						}
					}

				} catch (SocketTimeoutException e) {
					// do nothing
				}

				
				// write
				ISendData sdata = null;

				if(sendQ != null) {
					// The auth object is cleared once taken, so it is sent a single time rather
					// than on every pass while authentication is still pending.
					if (!SesManager.registing && !SesManager.authed) {
						// 인증 전이면 인증 데이터를 먼저 보낸다.
						
						sdata = sendQ.getAuthObj();
						
						if(sdata != null) {
							sendQ.setAuthObj(null);
							if (authMsg != null) {
								authMsg =null;
							}							
						}
						else {
							authMsg = ", authObj is null.";
						}				
					} else {
						sdata = sendQ.dataQ.poll();

						if(authMsg != null) {
							authMsg =null;
						}
					
					}			}
				
				if (sdata != null) {
										
					helper.beforeSend(sdata, this.netType);

					// toByteBuffer returns the buffer flipped, so its limit is the frame length;
					// for example, an 8-byte header plus a 30-byte body gives 38. A larger frame
					// overflows and ends the connection through the generic catch.
					bytbuf = sdata.toByteBuffer(bytbuf);

					int buflen = bytbuf.limit();
					bytbuf.get(bytarybuf, 0, buflen );
					

					bos.write(bytarybuf, 0, buflen);
					bos.flush();

					helper.afterSend(sdata);
					
					isWrote = true;
				}

				if(!isRead && !isWrote) {
					// Runs only when the pass neither read nor wrote, adding 100 ms on top of the
					// read timeout.
					FdrUtil.delay(SesConst.READ_TIMEOUT_MS); 
				}
				
			}

		} catch (SocketTimeoutException ste) {
			// Timeouts from the inner read are caught there, so this branch sees only those raised
			// by connect, setup or a write.
			FdrUtil.log("SesConnector.run1 : ", ste);
			
			SesManager.disconnect(false);

			// The dialog must be built on the UI thread; Retry asks SesManager to connect again.
			FdrManager.runOnUiThreadOfTopActivity(new Runnable() {

				@Override
				public void run() {
					try {

						FdrManager.AlertDialogBuilder()
								.setMessage(R.string.PROCESS_MSG_SERVER_UNREACHABLE).setPositiveButton(FdrUtil.getString(R.string.Retry),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										SesManager.connect();
									}
								}).setNegativeButton(FdrUtil.getString(R.string.Cancel), null).show();
					} catch (Exception e) {
						FdrUtil.log(e);
					}
				}
			});

		} catch (Exception e1){
			FdrUtil.log("SesConnector.run1 : ", e1);
		} finally {
			// Runs on every exit path, so cleanup, the status change and whenDisconnected always
			// happen once the loop ends.
			disconnect();
			status = SesConst.CONNECTOR_STATUS_DISCONNECTED;
			
			// 접속끊김, state변경 처리 
			SesManager.whenDisconnected(addr, this.netType, hashcode);
		}
		
		FdrUtil.log("SesConnector end, netType=" + FdrUtil.netTypeToText(netType)+ " [" + hashcode + "]");
	}

	static TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
		public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			FdrUtil.log("checkClientTrusted Always");
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			FdrUtil.log("checkServerTrusted Always");
		}
	} };
	
	/**
	 * createSocket connects at once. The "HTTPS" identification algorithm makes the TLS handshake
	 * check the host name against the certificate. This also replaces the process-wide default
	 * socket factory used by HttpsURLConnection.
	 */
	private Socket connect() throws Exception {

        SSLContext sslContext = SSLContext.getInstance("TLS"); 
        
        // 시스템 기본 TrustManager로 서버 인증서를 검증한다.
        sslContext.init(null,
                null,
                new SecureRandom()
                );
        
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        
        SSLSocket ret = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(svrHost, svrPort);

        SSLParameters sslParams = ret.getSSLParameters();
        sslParams.setEndpointIdentificationAlgorithm("HTTPS");
        ret.setSSLParameters(sslParams);

        return ret;
	}

	/**
	 * May run from another thread. Clearing goOn stops the loop after the current pass, and
	 * closing the streams ends a blocked read.
	 */
	public void disconnect() {

		// When called a second time, logTimer is already null; the resulting exception is
		// swallowed by the empty catch.
		FdrUtil.log("SesConnector.disconnect() [" + hashcode + "]");
		this.goOn = false;
		FdrUtil.closeIO(bos);
		FdrUtil.closeIO(bis);
		FdrUtil.closeNet(sock);
		
		try {
			logTimer.cancel();
			logTimer.purge();
			
			logTimer = null;
		} catch(Exception e){
		}
	}
	
	/**
	 * Used in log output; status is shown as text through SesManager.
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("hashcode=").append(hashcode);
		buf.append(", status=").append(SesManager.connectorStatusToText(status));
		
		return buf.toString();
	}
}
