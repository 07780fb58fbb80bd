/*
 * Sends form-encoded POST requests to one server URL and returns the response body as a string,
 * blocking the calling thread until it arrives. Each public request method stores its parameters
 * in instance fields, sets messageType, and then starts a SendString task. That task reads the
 * same fields, posts all six as form pairs, and writes the body or "error" into result2. The
 * caller spins on result2 until that write happens. Callers read replies by their first two
 * characters, using the prefix constants.
 */
package com.telrero.spellcaster;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ServerHelper {
	
	// communication protocol results (helps the client know what the server is talking about)
	//misc result from server
	public static final String DEBUG = "d:";
	//result from trying to create an account
	public static final String USERNAME_CREATED = "s:";
	public static final String USERNAME_TAKEN = "t:";
	//result from verifying a username
	public static final String USERNAME_VALIDATED = "v:";
	//result from logging in
	public static final String PASSWORD_VALIDATED = "l:";
	//result from sending a message
	public static final String MESSAGE_SENT = "m:";
	
	/**
	 * Request parameters shared with SendString. A request method sets only some of them, so the
	 * others keep values from an earlier call on this instance, or null on a fresh one; verify,
	 * for example, sets only username and messageType.
	 */
	private String username;
	private String password;
	private String regid;
	private String messageType;
	private String message;
	private String spell;
	
	// result to be accessed by other methods
	private volatile String result2;
		
	//URL for server
	private String SERVER_URL;
	
	/**
	 * A spellcaster.server.url system property, when set, takes precedence over the URL passed in.
	 * messageType starts empty rather than null.
	 */
	public ServerHelper(String SERVER_URL){
		messageType = "";
		this.SERVER_URL = System.getProperty("spellcaster.server.url", SERVER_URL);
	}
	
	/**
	 * msgT is passed to execute, but doInBackground builds its form from the instance fields and
	 * never reads its arguments, so the posted form is whatever the fields currently hold.
	 */
	public String sendString(String msgT){
		SendString send = new SendString();
		send.execute(msgT);
		// Busy-waits on the calling thread until the task stores a non-null result2. Each return
		// path of doInBackground assigns result2 first, and the volatile field makes that write
		// visible here.
		while(result2 == null){
		}
		return result2;
	}
	
	/**
	 * The spell goes in the spell field with type "message". password is blanked so that a value
	 * from an earlier login or sign-up on this instance is not resent.
	 */
	public String sendSpell(String spell, String username, String regid){
		SendString send = new SendString();
		this.spell = spell;
		this.username = username;
		this.regid = regid;
		messageType = "message";
		password = "";
		send.execute();//the rest of the params have to be passed manually
		while(result2 == null){
		}
		return result2;
	}
	
	public String sendRequest(String message, String username, String regid){
		SendString send = new SendString();
		this.message = message;
		this.username = username;
		this.regid = regid;
		messageType = "request";
		password = "";
		send.execute();
		while(result2 == null){
		}
		return result2;
	}
	
	public String login(String username, String password, String regid){
		SendString send = new SendString();
		this.username = username;
		this.regid = regid;
		messageType = "login";
		this.password = password;
		send.execute();//the rest of the params have to be passed manually
		while(result2 == null){
		}
		return result2;
	}
	
	public String signUp(String username, String password, String regid){
		SendString send = new SendString();
		this.username = username;
		this.regid = regid;
		messageType = "sign up";
		this.password = password;
		send.execute();//the rest of the params have to be passed manually
		while(result2 == null){
		}
		return result2;
	}
	
	public String verify(String username){
		SendString send = new SendString();
		this.username = username;
		messageType = "verification";
		send.execute();//the rest of the params have to be passed manually
		while(result2 == null){
		}
		return result2;
	}
	
	/**
	 * Sends a fixed message text with type "acceptance"; password and spell keep any earlier
	 * values.
	 */
	public String sendAcceptance(String username, String regid){
		SendString send = new SendString();
		this.message = "accepted your friend request.";
		this.username = username;
		this.regid = regid;
		messageType = "acceptance";
		send.execute();
		while(result2 == null){
		}
		return result2;
	}
	
    public class SendString extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... msg) {
            // A new client is created per task, and its connection manager is shut down before
            // each return below.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(SERVER_URL);
            String result = null;
            //send message type, username, password, regid, spell and message
            try {
                List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
                nvp.add(new BasicNameValuePair("message type", messageType));
                nvp.add(new BasicNameValuePair("username", username));
                nvp.add(new BasicNameValuePair("password", password));
                nvp.add(new BasicNameValuePair("regid", regid));
                nvp.add(new BasicNameValuePair("spell", spell));
                nvp.add(new BasicNameValuePair("message", message));
                httppost.setEntity(new UrlEncodedFormEntity(nvp));
            } catch (UnsupportedEncodingException e) {
                // handle error
                result = "error";
                e.printStackTrace();
            }
            HttpResponse resp;
            try {
                // Uses the platform's http.agent system property as this client's User-Agent
                // header.
                httpclient.getParams().setParameter("http.useragent",System.getProperty("http.agent"));
                resp = httpclient.execute(httppost);
            } catch (IllegalStateException exception) {
                result = "error";
                exception.printStackTrace();
                httpclient.getConnectionManager().shutdown();
                // Assigning result2 before returning is what releases the caller spinning in the
                // request method; the body-read path below does the same.
                result2 = result;
                return result;
            } catch (ClientProtocolException e) {
                // handle error
                result = "error";
                e.printStackTrace();
                httpclient.getConnectionManager().shutdown();
                result2 = result;
                return result;
            } catch (IOException e) {
                // handle error
                result = "error";
                e.printStackTrace();
                httpclient.getConnectionManager().shutdown();
                result2 = result;
                return result;
            }
            try {
                // Reads the whole response body into a string; a parse or read failure yields
                // "error" instead.
                result = EntityUtils.toString(resp.getEntity());
            } catch (ParseException e) {
                result = "error";
                e.printStackTrace();
            } catch (IOException e) {
                result = "error";
                e.printStackTrace();
            }
            httpclient.getConnectionManager().shutdown();
            result2 = result;
            return result;
        }
    }
}
