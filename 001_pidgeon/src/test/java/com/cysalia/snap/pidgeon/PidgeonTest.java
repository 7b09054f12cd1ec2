/*
 * Drives PidgeonOut and PidgeonIn end to end against an in-VM ActiveMQ broker and a socket that
 * has joined the multicast group. Each test injects settings into the component's private fields
 * by reflection, calls starting(), and polls until its connection is started. Only then does it
 * exchange traffic, and it calls stopping() at the end. setUp opens the client session and group
 * socket that both tests share, and tearDown closes them.
 */
package com.cysalia.snap.pidgeon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs each component against an embedded broker and a multicast group on loopback.
 */
public class PidgeonTest {

	/**
	 * The vm transport runs an embedded broker inside this JVM, and persistent=false keeps its
	 * messages out of any store.
	 */
	private static final String URL = "vm://test?broker.persistent=false";
	private static final String IP = "239.1.2.3";
	private static final int PORT = 4447;

	private Connection client;
	private Session session;
	private MulticastSocket group;

	@Before
	public void setUp() throws Exception {
		client = new ActiveMQConnectionFactory(URL).createConnection();
		client.start();
		session = client.createSession(false, Session.AUTO_ACKNOWLEDGE);
		group = new MulticastSocket(PORT);
		group.joinGroup(InetAddress.getByName(IP));
		// Makes receive() fail with a timeout after five seconds instead of blocking the test
		// forever when no datagram arrives.
		group.setSoTimeout(5000);
	}

	@After
	public void tearDown() throws Exception {
		group.close();
		client.close();
	}

	@Test
	public void pidgeonOutSendsTextMessagesToTheGroup() throws Exception {
		PidgeonOut out = new PidgeonOut();
		configure(out, "m_out_topic", "out");
		out.starting();
		awaitStarted(out);
		MessageProducer producer = session.createProducer(session.createTopic("out"));
		producer.send(session.createTextMessage("one"));
		// The next datagram must be "two", so this BytesMessage must yield no datagram.
		producer.send(session.createBytesMessage());
		producer.send(session.createTextMessage("two"));
		assertEquals("one", receive());
		assertEquals("two", receive());
		out.stopping();
	}

	@Test
	public void pidgeonInForwardsDatagramsFromOtherHostsAndStops() throws Exception {
		MessageConsumer consumer = session.createConsumer(session.createTopic("in"));
		PidgeonIn in = new PidgeonIn();
		configure(in, "m_in", "in");
		in.starting();
		awaitStarted(in);
		send("127.0.0.2", "one");
		// A datagram from this host's own address must be dropped, because the consumer's next
		// message is expected to be "two".
		send(InetAddress.getLocalHost().getHostAddress(), "self");
		send("127.0.0.2", "two");
		assertEquals("one", ((TextMessage) consumer.receive(5000)).getText());
		assertEquals("two", ((TextMessage) consumer.receive(5000)).getText());
		in.stopping();
		// stopping() must close the component's multicast socket.
		assertTrue(((MulticastSocket) get(in, "socket")).isClosed());
	}

	private void configure(Object component, String topicField, String topic) throws Exception {
		set(component, "m_url", URL);
		set(component, "m_ip", IP);
		set(component, "m_port", String.valueOf(PORT));
		set(component, topicField, topic);
	}

	/** Both components start their connection last, once they listen. */
	private static void awaitStarted(Object component) throws Exception {
		// 100 polls of 50 ms give the component about five seconds to start.
		for (int i = 0; i < 100; i++) {
			ActiveMQConnection c = (ActiveMQConnection) get(component, "connection");
			if (c != null && c.isStarted()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("not started");
	}

	private String receive() throws Exception {
		// Datagrams longer than 100 bytes are truncated; getLength() returns the bytes actually
		// received.
		DatagramPacket p = new DatagramPacket(new byte[100], 100);
		group.receive(p);
		return new String(p.getData(), 0, p.getLength());
	}

	private static void send(String from, String text) throws Exception {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(from))) {
			// Using text.length() as the byte count holds only for single-byte characters, such as
			// the ASCII texts sent here.
			s.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getByName(IP), PORT));
		}
	}

	private static Object get(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
