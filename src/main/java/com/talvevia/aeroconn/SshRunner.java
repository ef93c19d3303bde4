/*
 * Runs one shell command on a remote host over SSH with the JSch library, off the UI thread.
 * runCommand cancels any earlier task and starts an SshExecTask. That task opens a password
 * session, checks the host key against a known_hosts file in the app's files directory, runs the
 * command on an exec channel and collects its standard output. Failures of any kind end in an
 * empty string as the task's result.
 */
package com.talvevia.aeroconn;

import android.os.AsyncTask;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class SshRunner {
	
	/**
	 * The last started task, cancelled when a new command starts.
	 */
	private SshExecTask task;
	
	public void runCommand(String ahost,int port,String username,String password, String command){		
			String host=ahost;
			if (task!=null) {
				task.cancel(true);
			}
			task = new SshExecTask();
			// All values travel as strings in one array, in the order host, port, user, password,
			// command, which is the order runSshCommand reads them.
			task.execute(new String[]{host,""+port, username,password,command});
	}
	// runs the command over SSH in the background and returns its output
	private class SshExecTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			return runSshCommand((String[])params);
		}
		protected String runSshCommand(String... values) {
			JSch jsch=new JSch();
			Session session=null;
			String respstr="";
			try {
				String hostname=values[0];
				int portnum=Integer.parseInt(values[1]);
				String username=values[2];
				String password=values[3];
				String command=values[4];
				String host=hostname;
				// The router's key is taken on its first connection and kept in known_hosts; later
				// connections must show the same key.
				File knownHosts=new File(AeroService.appContext.getFilesDir(), "known_hosts");
				// createNewFile makes an empty file on the first run and does nothing when the
				// file exists, so both JSch and isKnownHost can open it.
				knownHosts.createNewFile();
				jsch.setKnownHosts(knownHosts.getPath());
	            session = jsch.getSession(username, host, portnum);
	            session.setPassword(password);
	            Properties config = new Properties();
	            // "yes" when the host already has an entry and "no" otherwise; under "yes" a
	            // differing key makes connect throw JSchException, and the result is then empty.
	            config.put("StrictHostKeyChecking", isKnownHost(knownHosts, host, portnum) ? "yes" : "no");
	            session.setConfig(config);
	            session.connect();
	            ChannelExec channel = (ChannelExec)session.openChannel("exec");         
	            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	            // Only standard output goes to outStream, and toString decodes it with the
	            // platform default charset.
	            channel.setOutputStream(outStream);
	            channel.setCommand(command);
	            channel.connect();
	            // wait until the command has finished, so all its output is written
	            while (!channel.isClosed()) {
	            	// Polls every 50 ms; an interrupt from cancel(true) leaves the loop through
	            	// InterruptedException, with an empty result.
	            	Thread.sleep(50);
	            }
	            channel.disconnect();
	            respstr=outStream.toString();
			} catch (JSchException e1) {
				e1.printStackTrace();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				if (session!=null)
					session.disconnect();
			}
			return respstr;
		}
	}
	// whether known_hosts holds a key for the host, named as the SSH client names it ([host]:port
	// on a port other than 22)
	private static boolean isKnownHost(File knownHosts, String host, int port) throws IOException {
		String name=(port==22 ? host : "["+host+"]:"+port)+" ";
		BufferedReader reader=new BufferedReader(new FileReader(knownHosts));
		try {
			for (String line=reader.readLine(); line!=null; line=reader.readLine()) {
				if (line.startsWith(name))
					return true;
			}
			return false;
		} finally {
			reader.close();
		}
	}
}
