/*
 * Bridges UDP multicast into a JMS topic by joining the group at m_ip:m_port and publishing each
 * received datagram as a non-persistent text message on the topic named by the "in" property of
 * the ActiveMQ broker at m_url. iPOJO calls starting on validation, which runs the receive loop on
 * a new thread, and stopping on invalidation, which sets m_end, closes the socket and closes the
 * connection. The socket and connection fields are written by the worker thread and read by
 * stopping, so each may still be null when stopping runs.
 */
package com.cysalia.snap.pidgeon;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Validate;

@Component
@Instantiate(name="pidgeonIn")
public class PidgeonIn implements Runnable {
	
	/**
	 * The port is kept as a string and parsed in run; a non-numeric value throws
	 * NumberFormatException, which run catches, so that thread ends without listening.
	 */
	@Property(name="ip", value="239.1.1.1")
	private String m_ip;
	@Property(name="port", value="4446")
	private String m_port;
	/**
	 * Volatile because stopping writes it on the iPOJO thread while the worker loop reads it.
	 */
	private volatile boolean m_end;
	private String m_url;
	@Property(name="in", value="pidgeon.in")
	private String m_in;
	
	private Connection connection; 
	private Session session; 
	private MessageProducer publisher;
	private Topic topic;
	private MulticastSocket socket;
	
	private static final Logger log = Logger.getLogger
		(PidgeonIn.class.getName());
	
	public PidgeonIn() {
		m_url = "tcp://localhost:61616";
	}
	
	public void run() {
			try {
				ActiveMQConnectionFactory factory = 
						new ActiveMQConnectionFactory(m_url);
				connection = factory.createConnection();
				session = connection.createSession(false, 
					Session.AUTO_ACKNOWLEDGE); 
				topic = session.createTopic(m_in);
				
				// create a message producer on the topic
				publisher = session.createProducer(topic);
				publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
				
				InetAddress group = InetAddress.getByName(m_ip);
			    MulticastSocket s = new MulticastSocket(
					Integer.parseInt(m_port));					
			    socket = s;
			    s.joinGroup(group);
			    
			    // start the connection, then forward incoming datagrams
			    connection.start();
			    // Datagrams longer than 10240 bytes are truncated to the buffer size.
			    byte[] buffer = new byte[10240];
			    DatagramPacket data = new DatagramPacket(buffer, buffer.length); 
			    
                // stopping closes the socket, which ends a blocked receive.
                while (!m_end) {	
				    s.receive(data);
				    // Only the received length is decoded, using the platform default charset.
				    String txt = new String(buffer, 0, data.getLength());
				    
				    // skip datagrams sent from this host
				    if (!data.getAddress().getHostAddress().
				    	equals(InetAddress.getLocalHost().getHostAddress())) {
				    	log.info("Pidgeon is forwarding: " + txt);
				    	
				    	// send the message on the topic
						publisher.send
							(session.createTextMessage(txt));
					}
                }
            }catch (NumberFormatException nfe) {
   			 	nfe.printStackTrace();
            } catch (IOException ioe) {
   			 	ioe.printStackTrace();
            } catch (JMSException jmse) {
   			 	jmse.printStackTrace();
            }
	}
	
	@Validate
	public void starting() {
		log.info
			("Setting Pidgeon to listen on: " + m_ip + ":" + m_port);
		// A new thread is needed because run blocks in receive and must not hold up iPOJO
		// validation.
		Thread thread = new Thread(this);
		// Reset before start so that a component validated again after stopping enters the loop
		// again.
		m_end = false;
		thread.start();
	}
	
	@Invalidate
	public void stopping() {
		m_end = true;
		if (socket != null) {
			// Closing the socket makes a blocked receive throw an IOException, which run catches,
			// ending the thread.
			socket.close();
		}
		try {
		if (connection != null) {
		connection.stop();
		connection.close();
		}
		} catch (JMSException jmse) {
			jmse.printStackTrace();
		}
	}
	
	
}
