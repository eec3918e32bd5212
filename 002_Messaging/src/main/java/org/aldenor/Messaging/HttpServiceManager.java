/*
 * Sends requests to a remote messaging service as HTTP form posts. The target address comes from
 * the pps.messaging.location key of jndi.properties, or from the built-in localhost default. Only
 * request and the sender id accessors do any work; the connection, timeout, receive and send
 * methods are empty or return fixed values (false, 0, null). request ignores the response queue
 * name and returns the service's reply as one string.
 */
package org.aldenor.Messaging;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.NamingException;

public class HttpServiceManager implements MessageManager
{
	/**
	 * Kept when jndi.properties cannot be read or lacks the pps.messaging.location key.
	 */
	String serviceUrl= "http://localhost:8080/PpsMessagingHttpServiceJava/PpsMessaging" ;
	String senderId = "";
	public HttpServiceManager() 
	{
		Properties prop = new Properties();
		// The file is read relative to the process working directory; any failure is printed and
		// leaves the default URL in place.
		try (InputStream in = new FileInputStream("jndi.properties"))
		{
			prop.load(in);
			serviceUrl=prop.getProperty("pps.messaging.location", serviceUrl) ;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void connect() {
		
	}

	@Override
	public void disconnect() {
		
	}

	@Override
	public int getTimeOutLength() {
		return 0;
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public String receiveMessage(String receiveQueueName) throws JMSException, NamingException,PpsMessagingException {
		return null;
	}

	public Message send(String text, String toQueueName) throws JMSException,
			NamingException {
		return null;
	}

	@Override
	public void setTimeOutLength(int value) {
		
	}

	@Override
	public void setSenderId(String id) {
		senderId = id;
	}

	@Override
	public String getSenderId() {
		return senderId;
	}


	@Override
	public String request(String text, String requestQueueName,
			String responseQueueName)  throws PpsMessagingException,JMSException,NamingException  {

		StringBuffer buffer=new StringBuffer();
		try	{
			// Posts the message as form data and collects the whole reply
               URLConnection uc = new URL(serviceUrl).openConnection();
               // Must be set before getOutputStream, which otherwise refuses to supply a stream
               // for the request body.
               uc.setDoOutput(true);
               OutputStream  outputStream = uc.getOutputStream();
               // Form values are URL-encoded, so '&', '=' and '+' in the XML reach the service as sent.
               String postString="xml=" + URLEncoder.encode(text, "UTF-8") + "&sendto=" + URLEncoder.encode(requestQueueName, "UTF-8");
               PrintStream ps = new PrintStream(outputStream);
               ps.print(postString);
               // Closing ends the request body, so the reply can be read next.
               ps.close();
               InputStream inputStream = uc.getInputStream();
               try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"))) {
               String s;
               // readLine drops line breaks, so a reply of "a" and "b" on two lines comes back as
               // "ab".
               while ((s = reader.readLine()) != null)
               	buffer.append(s);
               }
		} catch (MalformedURLException e) {
			// Errors are printed rather than thrown, and the caller gets whatever was read before
			// the failure, often an empty string.
			System.out.println(serviceUrl);
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(serviceUrl);
			e.printStackTrace();
		}
        return buffer.toString();
	}

}
