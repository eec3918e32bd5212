/*
 * Forwards requests to a SOAP service through the ServiceSoapProxy held in a field, whose endpoint
 * comes from the pps.messaging.location key of jndi.properties or falls back to a localhost
 * address. The constructor sets up that proxy, and request then passes only the message text to
 * it, ignoring both queue names. The connection, timeout and receive methods do nothing or return
 * fixed values, and the sender id is only stored and returned.
 */
package org.aldenor.Messaging;

import java.io.FileInputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.naming.NamingException;

import org.aldenor.webservice.ServiceSoapProxy;

public class SoapServiceManager implements MessageManager {
                public SoapServiceManager(){
                                // If the file cannot be read, the error is printed and setEndpoint
                                // is never called.
                                Properties prop = new Properties();
                                try (InputStream in = new FileInputStream("jndi.properties"))	{
                                                prop.load(in);
                                                String endpoint = prop
                                                                                .getProperty(
                                                                                                                "pps.messaging.location",
                                                                                                                "http://localhost:8080/PpsMessagingSoapServiceJava/services/ServiceSoap");
                                                // The service field declared below already holds its
                                                // proxy here, because Java runs field initialisers
                                                // before the constructor body.
                                                service.setEndpoint(endpoint);
                                } catch (Exception e)	{
                                                e.printStackTrace();
                                }
                }

                /**
                 * Shared by the constructor, which sets its endpoint, and by request, which calls
                 * it.
                 */
                ServiceSoapProxy service = new ServiceSoapProxy();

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
                public String receiveMessage(String receiveQueueName)
                                                throws NamingException,PpsMessagingException {
                                return null;
                }

                @Override
                public void setTimeOutLength(int value) {

                }

                String senderId = "";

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
                                                String responseQueueName) throws PpsMessagingException,NamingException
                {
                                try
                                {
                                                // Only the text is sent; requestQueueName and
                                                // responseQueueName play no part in the call.
                                                return service.request(text);
                                } catch (RemoteException e)
                                {
                                                // A remote failure is printed and reaches the caller
                                                // as null instead of as an exception.
                                                e.printStackTrace();
                                                return null;
                                }
                }

}
