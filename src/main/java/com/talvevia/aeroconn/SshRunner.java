package com.talvevia.aeroconn;

import android.os.AsyncTask;

import com.a.a.ab;
import com.a.a.bb;
import com.a.a.e;
import com.a.a.y;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

public class SshRunner {
	
	private SshExecTask task;
	
	public void runCommand(String ahost,int port,String username,String password, String command){		
			String host=ahost;
			if (task!=null) {
				task.cancel(true);
			}
			task = new SshExecTask();
			task.execute(new String[]{host,""+port, username,password,command});
	}
	// runs the command over SSH in the background and returns its output
	private class SshExecTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			return runSshCommand((String[])params);
		}
		protected String runSshCommand(String... values) {
			y jsch=new y();
			String respstr="";
			try {
				String hostname=values[0];
				int portnum=Integer.parseInt(values[1]);
				String username=values[2];
				String password=values[3];
				String command=values[4];
				String host=hostname;
	            bb session = jsch.a(username, host, portnum);
	            session.d(password);
	            Properties config = new Properties();
	            config.put("StrictHostKeyChecking", "no");
	            session.a(config);
	            session.a();
	            e channel = (e)session.a("exec");         
	            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	            channel.a(outStream);
	            channel.b(command);
	            channel.c();
	            channel.i();
	            respstr=outStream.toString();
			} catch (ab e1) {
				e1.printStackTrace();
			}
			return respstr;
		}
	}
}
