/*
 * Fetches web pages over HTTP or HTTPS for a caller that receives results through an Android
 * Handler, and keeps a cookie jar across requests. startRequest launches a RequestTask, which runs
 * postRequest or getRequest off the UI thread. Both methods send every stored cookie, store the
 * cookies the server sets, and follow 301/302 answers by calling getRequest on the Location
 * header. Each returns a pair of body (or an error code as text) and final URL, which
 * deliverResult turns into either the page or a generated HTML error page before posting a
 * message. The cookie table is shared by all requests and outlives each task.
 */
package com.talvevia.aeroconn;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class BrowserConnection  {
	/**
	 * Maps cookie name to value; values keep a trailing ';' from the Set-Cookie parsing. The table
	 * is written from background threads, and Hashtable's methods are synchronized.
	 */
	private Hashtable<String,String> cookies=new Hashtable<String,String>();
	/**
	 * Receives one Message per finished request, posted from onPostExecute on the UI thread.
	 */
	private Handler handler;
	/**
	 * The last started task, kept so a new request can cancel it; a cancelled AsyncTask does not
	 * run onPostExecute, so only the newest request reports to the handler.
	 */
	private RequestTask currentTask;
	public BrowserConnection(Handler h) {
		super();
		this.handler=h;
	}
	/**
	 * Builds one string per stored cookie from the key, '=', the stored value and ';', in
	 * Hashtable enumeration order rather than insertion order; an empty jar gives an empty list.
	 */
	public ArrayList<String> getCookieStrings() {
		ArrayList<String> cookieStrings=new ArrayList<String>();
		Enumeration<String> e = this.cookies.keys();
		// iterate through Hashtable keys Enumeration
		while(e.hasMoreElements()){
			String key=e.nextElement();
			String value=cookies.get(key);
			cookieStrings.add(key+"="+value+";");
		}
		return cookieStrings;
	}
	// a non-empty postData sends a POST request, otherwise a GET request is made
	public  void startRequest(int what, String url, String postData) {
		if (currentTask!=null) {
			currentTask.cancel(true);
		}
		// A fresh task each time, because an AsyncTask instance can be executed only once.
		currentTask = new RequestTask();
		currentTask.execute(new String[]{url,postData,""+what,""+0});

	}

	// returns the response body (or a negative error code) and the final URL
	private String[] postRequest(String surl,String postdata) {
	    URL url;
	    HttpsURLConnection sconn;
	    HttpURLConnection conn=null;
	    URL redir=null;
	    System.setProperty("java.net.ssl", "false");
	    DataOutputStream wr = null;
		int code=0;
		try {
			url = new URL(surl);
			if (url.getProtocol().toLowerCase(Locale.getDefault()).equals("https")) {
				installDefaultSslContext();
				// setFollowRedirects is static, so turning it off here affects every
				// HttpURLConnection opened later in the process, until getRequest turns it back
				// on.
				HttpsURLConnection.setFollowRedirects(false);
				sconn=(HttpsURLConnection) url.openConnection ();
				sconn.setHostnameVerifier(defaultHostnameVerifier);
				conn=sconn;
			}
			else
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");		    
			
			conn.setDoInput(true);
			conn.setRequestProperty("User-Agent", "AeroConn/1.0 (Android) AeroConn/1.2.1");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The character count matches the bytes sent, because writeBytes writes exactly one
			// byte (the low byte) per char.
			conn.setRequestProperty("Content-Length", Integer.toString(postdata.length()));
			conn.setUseCaches(false);
			// Cookies are joined as "name=value " with each value already ending in ';', e.g. SID
			// → "abc;" and lang → "en;" give "SID=abc; lang=en; ", in Hashtable order.
			String cookstr="";
			Enumeration<String> e = cookies.keys();
			while(e.hasMoreElements()){
				String key=e.nextElement();
				String value=cookies.get(key);
				cookstr=cookstr+key+"="+value+" ";
			}
			if (cookstr.length()>0)
				conn.setRequestProperty("cookie", cookstr);
			// Opening the output stream and writing the body sends the request; getResponseCode
			// then waits for the reply and reads its status line.
			wr = new DataOutputStream (conn.getOutputStream ());
		    wr.writeBytes (postdata);
		    wr.flush ();
		    wr.close ();
			int statuscode=conn.getResponseCode();
			if (statuscode==-1)
				conn.connect();
			if (conn!=null) {
				// The header map is looked up by exact key, so two spellings are tried; only the
				// first one found is used.
				List<String> cookieheaders = conn.getHeaderFields().get("set-cookie");
				if (cookieheaders == null) {
					cookieheaders = conn.getHeaderFields().get("Set-cookie");
				}
				if (cookieheaders != null) {
					for (int ind=0;ind<cookieheaders.size();ind++) {
						String headercontent=cookieheaders.get(ind);
						// Only the part before the first ';' is kept, so attributes such as Path
						// are dropped: "SID=abc; Path=/" stores SID → "abc;". A later header with
						// the same name replaces the earlier value.
						String[] vals=headercontent.split(";");
						int eqpos=vals[0].indexOf("=");
						String cookiename=vals[0].substring(0, eqpos);
						String cookieval=vals[0].substring(eqpos+1,vals[0].length())+";";
						cookies.put(cookiename, cookieval);
					}

				}
			}
			// redirects are followed with a GET request, which sends the cookies set above
			if (statuscode==HttpURLConnection.HTTP_MOVED_TEMP||statuscode==HttpURLConnection.HTTP_MOVED_PERM) {
				// The redirected GET's result is returned as it is; the finally block still
				// disconnects this connection before the caller gets it.
				String[] redret=getRequest(conn.getHeaderField("Location"));
				return redret;
			}
			InputStream stream=conn.getInputStream();
			// InputStreamReader uses the platform default charset. Lines are joined with '\r', so
			// a body "a\nb" comes back as "a\rb\r".
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		    StringBuffer rstr = new StringBuffer();
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		        rstr.append (line);
		        rstr.append ('\r');
		    }
		    String rString=rstr.toString();
		    reader.close();
		    // getURL gives the URL the connection ended on, which can differ from surl if the
		    // platform followed a redirect itself.
		    redir=conn.getURL();
			// A one-character body "1" becomes "1\r", which has length 2, and is returned as "".
			String[] ret=new String[2];
			// bodies shorter than 3 characters count as empty
			ret[0]=rString.length()<3 ? "" : rString;
			if (redir!=null)
				ret[1]=redir.toString();
			else
				ret[1]="";
			return ret;

		} catch (MalformedURLException e) {
			Log.e("BrowserConn", "BAD URL: "+e.getMessage());
			// Errors come back as text in ret[0]: "-2" for a malformed URL and "-3" for any I/O
			// failure. That includes HTTP error statuses, since getInputStream throws for them.
			code=-2;
		} catch (IOException e) {
			Log.e("BrowserConn", "IO Error: "+e.getMessage());
			e.printStackTrace();
			code=-3;
		} finally {
			try {
				conn.disconnect() ;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		String outstr="0";
		if (outstr.length()<3) {
	    	outstr="";
		}
		// On this path redir is still null, because it is assigned only after the body has been
		// read, so ret[1] is "".
		if (code<0) {
			outstr=Integer.toString(code);
		}
		String[] ret=new String[2];
		ret[0]=""+outstr;
		if (redir!=null)
			ret[1]=redir.toString();
		else
			ret[1]="";
		return ret;
	}
	// returns the response body (or an error code) and the final URL
	private String[] getRequest(String surl) {
	    URL url;
	    HttpsURLConnection sconn;
	    HttpURLConnection conn=null;
	    URL newurl=null;
	    System.setProperty("java.net.ssl", "false");
		int code=0;		
		int statuscode=0;
		try {
			// Turns redirect following back on for the whole process, undoing the static setting
			// postRequest makes for HTTPS; the instance flag below does the same for this
			// connection.
			HttpURLConnection.setFollowRedirects(true);			
			url = new URL(surl);
			if (url.getProtocol().toLowerCase(Locale.getDefault()).equals("https")) {
				installDefaultSslContext();
				HttpsURLConnection.setFollowRedirects(true);
				sconn=(HttpsURLConnection) url.openConnection ();
				sconn.setHostnameVerifier(defaultHostnameVerifier);
				conn=sconn;
			}
			else
				conn = (HttpURLConnection) url.openConnection();			
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setRequestProperty("User-Agent", "AeroConn/1.0 (Android) AeroConn/1.2.1");
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			String cookstr="";
			Enumeration<String> e = cookies.keys();
			while(e.hasMoreElements()){
				String key=e.nextElement();
				String value=cookies.get(key);
				cookstr=cookstr+key+"="+value+" ";
			}
			if (cookstr.length()>0)
				conn.setRequestProperty("cookie", cookstr);
			conn.connect(); //here we start the connection
		    statuscode=conn.getResponseCode();
		    if (statuscode==-1)
		    	conn.connect();
			if (conn!=null) {
				// Same cookie parsing as in postRequest: the name is taken before the first '='
				// and the value up to the first ';', plus ';'.
				List<String> cookieheaders = conn.getHeaderFields().get("set-cookie");			
				if (cookieheaders == null) {
					cookieheaders = conn.getHeaderFields().get("Set-cookie");
				}
				if (cookieheaders != null) {
					for (int ind=0;ind<cookieheaders.size();ind++) {
						String headercontent=cookieheaders.get(ind);
						String[] vals=headercontent.split(";");
						int eqpos=vals[0].indexOf("=");
						String cookiename=vals[0].substring(0, eqpos);
						String cookieval=vals[0].substring(eqpos+1,vals[0].length())+";";
						cookies.put(cookiename, cookieval);
					}

				}
			}
			// a redirect is followed after its cookies are kept
		    if (statuscode==HttpURLConnection.HTTP_MOVED_TEMP) {
				// Only redirects the platform hands back as 301 or 302 reach here; the nested
				// call's body and URL are returned unchanged.
				String[] redret=getRequest(conn.getHeaderField("Location"));
				return redret;
		    }
			if (statuscode==HttpURLConnection.HTTP_MOVED_PERM) {
				String[] redret=getRequest(conn.getHeaderField("Location"));
				return redret;
			}
			// The URL is read before the body so that, if getInputStream throws for an error
			// status, the failure path still returns the URL that was requested.
			newurl=conn.getURL();
			InputStream stream=conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		    StringBuffer rstr = new StringBuffer();
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		        rstr.append (line);
		        rstr.append ('\r');
		    }
		    String rString=rstr.toString();
		    reader.close();
			String[] ret=new String[2];
			// bodies shorter than 3 characters count as empty
			ret[0]=rString.length()<3 ? "" : rString;
			// When newurl is null, ret[1] stays null; deliverResult turns a null URL into "".
			if (newurl!=null)
				ret[1]=newurl.toString();
			return ret;
		} catch (MalformedURLException e) {
			code=-2;
			Log.e("BrowserConn", "BAD URL: "+e.getMessage());
		} catch (IOException e) {
			// statuscode is declared outside the try, so the failure path below still sees the
			// status read before the exception.
			code=-3;
			Log.e("BrowserConn", "IO Error: "+e.getMessage());
			e.printStackTrace();
		}
		finally {
			try {
				conn.disconnect();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

	    String outstr="0";	    
		if (outstr.length()<3) {
	    	outstr="";
		}
		// Example: a 404 reply makes getInputStream throw, so code becomes -3; outstr then becomes
		// "404", which deliverResult treats as a server error.
		if (code<0) {
			outstr=Integer.toString(code);
			// an HTTP error status replaces the generic error code
			if (statuscode>200)
				outstr=Integer.toString(statuscode);
		}
		String[] ret=new String[2];
		ret[0]=""+outstr;
		if (newurl!=null)
			ret[1]=newurl.toString();
		return ret;
	}
	// runs the request off the UI thread and reports the result through the Handler
	private class RequestTask extends AsyncTask {

		/**
		 * The what of the Message sent to the handler, parsed from the third parameter.
		 */
		private int messageWhat;
		/**
		 * Message arg1; it stays -1 only if three parameters are given, and startRequest always
		 * passes a fourth, "0".
		 */
		private Integer messageArg1=-1;
		/**
		 * Written by runRequests in the background, then read by deliverResult; AsyncTask runs
		 * onPostExecute after doInBackground returns, so it holds the value this request set.
		 */
		private String finalUrl="";
		@Override
		protected Object doInBackground(Object... params) {
			// params is the String[] built by startRequest, so the cast holds.
			return runRequests((String[])params);
		}
		@Override
		protected void onPostExecute(Object result) {
			deliverResult((String)result);
		}
		/**
		 * Runs the request exactly once: attempts starts at 0 and the loop ends after one pass,
		 * whatever errorCode becomes. errorCode only steers the loop; the caller re-parses the
		 * returned text itself.
		 */
		protected String runRequests(String... values) {
			String url=values[0];
			String postData=values[1];
			messageWhat=Integer.parseInt(values[2]);
			if (values.length>3)
				messageArg1=Integer.parseInt(values[3]);
			int attempts=0;
			String res = "";
			int errorCode=-1;
			while (errorCode < 0 && attempts < 1) {
				String[] response;
				if (postData.length() > 0) {
					response = postRequest(url, postData);
				}
				else {
					response=getRequest(url);
				}
				res = response[0];
				finalUrl=response[1];
					errorCode = 0;
				if (res.length() < 4) {
					if ((res.length() > 1) && res.charAt(0) == '-') {
						errorCode = -1;
					}
					else if (res.length() < 2) {
						errorCode = -1;
					}
				}
				attempts++;
			}
			return res;
		}
		/**
		 * Results of three characters or fewer are parsed as integers: "-3" gives -3 and "404"
		 * gives 404, while "" or "ok" fail to parse and give 0. Longer results are page bodies and
		 * get code 0.
		 */
		protected void deliverResult(String result) {
			int errorcode = 0;
			if (result.length() < 4) {
				if ((result.length() > 1) && result.charAt(0) == '-') {
					errorcode = Integer.parseInt(result);
				}
				else if (result.length() < 4) {
					try {
						errorcode = Integer.parseInt(result);
					}
					catch (Exception e) {
						errorcode = 0;
						e.printStackTrace();
					}
				}
			}
			if (finalUrl==null)
				finalUrl="";
			String[] output=new String[2];
			output[0]=result;
			output[1]=finalUrl;
			// A negative code replaces the body with a red no-connection page and replaces the URL
			// with the text "error".
			if (errorcode<0) {
				result="<html><body><p><br><br><center><font color=\"red\">"+AeroService.appContext.getString(R.string.err_noconnect)+"</font></center></body></html>";
				output[0]=result;
				output[1]="error";
			}
			else if (errorcode>200&&errorcode<600){
				try {
					result="<html><body><p><br><br><center><font color=\"green\">"+URLDecoder.decode(AeroService.appContext.getString(R.string.err_servererror),"UTF-8")+"</font></center></body></html>";
				} catch (UnsupportedEncodingException e) {
					result="<html><body><p><br><br><center><font color=\"green\">"+URLDecoder.decode(AeroService.appContext.getString(R.string.err_servererror))+"</font></center></body></html>";
					e.printStackTrace();
				}
				output[0]=result;
			}
			// The receiver gets what, arg1 (0 from startRequest), the code as arg2, and obj as the
			// two-element array of page and URL.
			handler.obtainMessage(messageWhat,messageArg1, errorcode,output).sendToTarget();
			super.onPostExecute(result);
		}
	}
	//Create an SSL context that validates certificate chains with the platform's trust managers
	//and install it as the default for HTTPS connections
	@SuppressLint("TrulyRandom")
	private static void installDefaultSslContext() {
	try {
		SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			// Each call builds a new context and replaces the process-wide default socket factory,
			// so the change affects every HttpsURLConnection opened afterwards.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	    } catch (Exception e) {
	            e.printStackTrace();
	    }
	}

	// checks hostnames with the platform's default verifier
	final static HostnameVerifier defaultHostnameVerifier = new HostnameVerifier() {
	        public boolean verify(String hostname, SSLSession session) {
	                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	        }
	};

}
