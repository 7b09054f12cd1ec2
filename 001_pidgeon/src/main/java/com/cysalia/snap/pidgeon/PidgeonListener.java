/*
 * Relays each JMS text message it receives by passing its text as bytes to
 * PidgeonMulticaster.send, together with the ip and port it was given and the fixed inf value.
 */
package com.cysalia.snap.pidgeon;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

public class PidgeonListener implements MessageListener
{

        private static final Logger log = Logger.getLogger
                        (PidgeonListener.class.getName());
        int port;
        String ip;
        String inf;
    	
        
        /**
         * The port is parsed here, so a non-numeric value fails when PidgeonOut.run creates the
         * listener, before it is registered.
         */
        public PidgeonListener(String ip, String port){
        	this.inf = "en0";
        	this.port = Integer.parseInt(port);
        	this.ip = ip;
        }

        // implement interface
        public void onMessage(Message message)
        {
                try {
                        // A message that is not a TextMessage makes this cast fail; the catch
                        // below logs it and the message is dropped.
                        TextMessage textMessage = (TextMessage) message;
                        
                        log.info("received: "+ textMessage.getText());
                        
                        // only text for now
                        
                		// The bytes use the platform default charset.
                		byte[] b = textMessage.getText().getBytes();
                		
                		PidgeonMulticaster.send(b, ip, port, inf);

                } catch (Throwable t) {
                        // Catching Throwable keeps any failure inside this method rather than
                        // letting it reach the provider's delivery thread.
                        log.log(Level.WARNING,t.toString(),t);
                }
        }
}
