/*
 * Carries messages in the other direction: it subscribes to the topic named by the out_topic
 * property and hands each message to a PidgeonListener built from m_ip and m_port. run only sets
 * up the consumer and returns, after which messages arrive on the JMS provider's threads. The
 * connection field is shared with stopping, which stops and closes it to end delivery.
 */
package com.cysalia.snap.pidgeon;

import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Validate;

@Component
@Instantiate(name="pidgeonOut")
public class PidgeonOut implements Runnable {
	
	@Property(name="ip", value="239.1.1.1")
	private String m_ip;
	@Property(name="port", value="4446")
	private String m_port; 
	private String m_url;
	@Property(name="out_topic", value="pidgeon.out")
	private String m_out_topic;
	
	private Connection connection; 
	private Session session; 
	private Topic topic;
	
	private static final Logger log = Logger.getLogger
		(PidgeonOut.class.getName());
	
	public PidgeonOut() {
		m_url = "tcp://localhost:61616";
	}
	
	/**
	 * Returns once the connection is started; the consumer keeps receiving after this thread
	 * exits, for as long as the connection stays open.
	 */
	public void run() {
			try {
				// create a AMQ connection to the broker
				ActiveMQConnectionFactory factory = 
						new ActiveMQConnectionFactory(m_url);				
				connection = factory.createConnection();
				session = connection.createSession(false, 
					Session.AUTO_ACKNOWLEDGE); 			
				
				log.info("Setting Pidgeon to listen on topic: " + m_out_topic);
				topic = session.createTopic(m_out_topic);
				
				// create a message consumer on the topic
				MessageConsumer consumer = session.createConsumer(topic);
				// The listener is set before connection.start, so no message is delivered before
				// it is in place.
				consumer.setMessageListener
					(new PidgeonListener(m_ip, m_port));
								
			    // start the connection and listen for messages coming in.
			    connection.start();
            }catch (NumberFormatException nfe) {
   			 	nfe.printStackTrace();
            } catch (JMSException jmse) {
   			 	jmse.printStackTrace();
            }
	}
	
	@Validate
	public void starting() throws JMSException {
		// Runs the broker setup on its own thread so a slow or failing connection does not block
		// validation.
		Thread thread = new Thread(this);
		thread.start();
	}
	
	@Invalidate
	public void stopping() {
		try {
		if (connection != null) {
		// Stopping first halts message delivery before the connection is closed.
		connection.stop();
		connection.close();
		}
		} catch (JMSException jmse) {
			jmse.printStackTrace();
		}
	}
	
	
}
