/*
 * Accepts SMTP connections on a server socket and hands each one to a new SmtpReceiver thread,
 * while keeping a bank of LibrarySessions that those threads borrow. A session moves between a
 * free stack and a table keyed by the claiming thread. getSession, freeSession and
 * clearFreeSessionList share the object's monitor and use wait and notify to pass sessions to
 * blocked threads. preRun must finish before run, which accepts until shutdown sets m_done and
 * pings the socket. Then run aborts every claiming receiver and waits until each session is
 * returned or taken back from a dead thread.
 */
package oracle.ifs.protocols.email.smtp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.Localizer;
import oracle.ifs.common.ParameterTable;
import oracle.ifs.management.domain.Server;
import oracle.ifs.protocols.common.SocketUtilities;
import oracle.ifs.release.Versions;

public
class SmtpListener
	implements Runnable
{
	Stack      freeSessionList_;           // Available bank of sessions.
	/**
	 * Maps each thread that called getSession to its session. A thread has at most one entry,
	 * since a second put replaces the first.
	 */
	Hashtable  claimedSessionList_;        // Claimed sessions currently in-use

	/**
	 * Number of threads waiting in getSession; freeSession notifies only while it is above zero.
	 */
	int        blockedCount_ = 0;

	protected String  m_ServerName;

	protected String  m_LocalHostName = null; 
	/**
	 * Read by the accept loop, getSession and freeSession; run resets it to false when it starts.
	 */
	protected boolean m_done;                        // Set when server is to terminate.
	protected ServerSocket m_ControlSocketServer = null;  // Listening socket for SMTP connections
	protected int     m_SmtpPort;
	protected int     m_AcceptQueueSize;
	protected int     m_SessionCount;
	private boolean insecure_ = false;
	private MailServer baseServer_;

	/**
	 * Defaults for missing keys: port 2500, accept backlog 5, one session, and not insecure.
	 */
	public SmtpListener(MailServer baseServer, ParameterTable pt)
	{
		insecure_ = pt.getBoolean("Insecure", false);
		// port for server socket
		baseServer_ = baseServer;
		m_SmtpPort = pt.getInteger("port",2500);
		m_AcceptQueueSize = pt.getInteger("queueSize",5);
		m_SessionCount = pt.getInteger("sessionCount",1);

		freeSessionList_ = new Stack();
		claimedSessionList_ = new Hashtable();
	}

	/**
	 * Opens sessionCount sessions first, then the server socket. The first error is logged and
	 * rethrown, so the server does not start without its socket.
	 */
	public void preRun() throws IOException, IfsException
	{
		final String[] bundles = new String[] { "oracle.ifs.protocols." + "email.resources" + '.' + "EmailResources"};
		try
		{
			// create bank of sessions.
			LibrarySession session;
			// Sessions are opened before the socket, so a connect failure leaves the port closed,
			// and sessions already pushed stay on the stack. A sessionCount of zero or less opens
			// none, and getSession then has nothing to hand out.
			for (int i = m_SessionCount; i>0; --i)
			{
				session = baseServer_.connectNewSession();
				// Set the email resource bundle on the session's localizer.
				Localizer localizer = session.getLocalizer();
				if (localizer != null) {
					localizer.setExtendedResourceBundles(bundles);
				}
				freeSessionList_.push(session);

				baseServer_.log(6, "Added session " + session);
			}
			// create server socket
			m_ControlSocketServer = new ServerSocket(m_SmtpPort, m_AcceptQueueSize);
		}
		catch (IOException e)
		{
			baseServer_.log(4,e);
			throw e;
		}
		catch (IfsException e)
		{
			baseServer_.log(4,e);
			throw e;
		}
		try
		{
			baseServer_.updateDynamicProperties();
		}
		catch (Exception e) {} // ignore


		// log a startup message
		baseServer_.log(2,
				"Oracle Internet File System SMTP Server: Release "
				+ Versions.getServerVersionString() + '\n' +
				"(c) Copyright 1999, 2002 Oracle Corporation. All rights reserved." + '\n' +
				"Connections on port : " + m_ControlSocketServer.getLocalPort());

	}

	public void postRun()
	{
		baseServer_.log(6, "Shutting down SMTP Listener");
		try
		{
			// The socket is null if preRun failed before creating it.
			if (m_ControlSocketServer != null)
				m_ControlSocketServer.close();
			clearFreeSessionList();
		}
		catch (IOException e) { /* probably already closed... */ }
		catch (IfsException e)
		{
			baseServer_.log(4,e);
		}
		try
		{
			baseServer_.updateDynamicProperties();
		}
		catch (Exception e) {} // ignore
	}

	public boolean insecure()
	{
		return insecure_;
	}

	/**
	 * Pops and disconnects free sessions until the stack is empty; claimed sessions are not
	 * touched. An IfsException from a disconnect ends the loop and leaves the rest on the stack.
	 * notifyAll wakes waiters in getSession so they check m_done and the dead-thread table again.
	 */
	public synchronized void clearFreeSessionList()
		throws IfsException
	{
		boolean done = false;
		while (!done)
		{
			try
			{
				LibrarySession session = (LibrarySession) freeSessionList_.pop();
				session.disconnect();
			}
			catch (EmptyStackException e)
			{
				done = true;
			}
		}
		try
		{
			baseServer_.updateDynamicProperties();
		}
		catch (Exception e) {} // ignore
		notifyAll();
	}

	/**
	 * Tries the free stack first, then the session of any claiming thread that has died, and
	 * otherwise waits for a notify. An interrupt just loops back. Once m_done is set the loop
	 * stops, possibly with null, and the caller is cast to SmtpReceiver and aborted, so during
	 * shutdown only receiver threads may call this. A claimed session is recorded under the
	 * current thread so freeSession can find it.
	 */
	public synchronized LibrarySession getSession()
	{
		LibrarySession result = null;
		baseServer_.log(6, "getSession entered by " + Thread.currentThread());
		while ((result == null) && !m_done)
		{
			try
			{
				result = (LibrarySession) freeSessionList_.pop();
			}
			catch (EmptyStackException e)
			{
				// look for any dead threads to get his session back.
				Enumeration enumeration = claimedSessionList_.keys();
				while (enumeration.hasMoreElements() && (result == null))
				{
					Thread curThread = (Thread)enumeration.nextElement();
					baseServer_.log(6,
						"Thread " + curThread + (curThread.isAlive() ? " is alive" : " is dead"));
						if (!curThread.isAlive())
					{
						result = (LibrarySession)claimedSessionList_.remove(curThread);
					}
				}
				enumeration = null;
			}
			if(result == null) {
				baseServer_.log(6, "Thread " + Thread.currentThread() + " waiting");
				try {
					blockedCount_++;
					wait();
				}
				catch (InterruptedException e) {}
				finally {
					blockedCount_--;
				}

				baseServer_.log(6, "Thread " + Thread.currentThread() + " has resumed");
			}
		}
		if (result != null)
		{
			claimedSessionList_.put(Thread.currentThread(), result);
		}
		if (m_done)
			((SmtpReceiver)Thread.currentThread()).abort();
		try
		{
			baseServer_.updateDynamicProperties();
		}
		catch (Exception e) {} // ignore
		baseServer_.log(6, "Thread " + Thread.currentThread() + " claiming session " + result);
		return result;

	}

	/**
	 * A session found disconnected is replaced by a new one carrying the email resource bundle. If
	 * that connect fails, nothing is pushed and the pool shrinks by one. During shutdown the
	 * session is disconnected instead of pooled.
	 */
	public synchronized void freeSession()
	{
		LibrarySession newSession = null;
		final String[] bundles = new String[] { "oracle.ifs.protocols." + "email.resources" + '.' + "EmailResources"};

		baseServer_.log(6,
			"freeSession entered by " + Thread.currentThread());

		LibrarySession session = (LibrarySession)claimedSessionList_.remove(Thread.currentThread());
		if (session != null)
		{
			if (!m_done)
			{
				if (!session.isConnected())
				{
					try
					{
						newSession = baseServer_.connectNewSession();
						// Set the email resource bundle on the new session's localizer.
						Localizer localizer = newSession.getLocalizer();
						if (localizer != null) {
							localizer.setExtendedResourceBundles(bundles);
						}
						baseServer_.log(6, "Replaced session " + session + " with session " +
							newSession);
					}
					catch (IfsException e) {}
					session = newSession;
				}
				if (session != null)
				{
					freeSessionList_.push(session);
				}
			}
			else
			{
				// the server is shutting down.  Disconnect the session.
				try
				{
					session.disconnect();
				}
				catch (IfsException e)
				{
					baseServer_.log(4,e);
				}
			}
		}

		try
		{
			baseServer_.updateDynamicProperties();
		}
		catch (Exception e) {} // ignore
		baseServer_.log(6, "Thread " + Thread.currentThread() + " freeing session " + session);

		// One returned session is enough for one waiter. During shutdown every waiter is woken so
		// each sees m_done and leaves getSession.
		if (blockedCount_ > 0) {
			if (m_done) {
				notifyAll();
			}
			else {
				baseServer_.log(6, "Notifying");
				notify();
			}
		}
		baseServer_.log(6,
			"freeSession exited by " + Thread.currentThread());

	}

	// Main thread.  Run in its own thread
	public void run()
	{
		LibrarySession session = null;
		try
		{
			Socket newSocket = null;  // temporary socket holder
			m_done = false;
			// Errors from accept or from starting a receiver are swallowed, and the loop keeps
			// accepting.
			while (!m_done)
			{
				try
				{
					// accept a socket.
					newSocket = m_ControlSocketServer.accept();
					// After shutdown, the connection made by the ping is accepted, but no receiver
					// is started for it.
					if (!m_done)
					{
						SmtpReceiver smtp = new SmtpReceiver(newSocket, baseServer_, this);
						smtp.setPriority(smtp.getPriority()+1);
						smtp.start();
					}
				}
				catch (Throwable e)
				{
				}
			}

			// notify all threads that server is being shut down
			Enumeration enumeration = claimedSessionList_.keys();
			while (enumeration.hasMoreElements())
			{
				// Keys are the threads that claimed sessions in getSession; each one is cast to
				// SmtpReceiver and aborted.
				SmtpReceiver curSmtp = (SmtpReceiver)enumeration.nextElement();
				curSmtp.abort();
			}
			// Repeats until no claimed session remains. A live holder is joined, because its own
			// freeSession disconnects the session during shutdown. A dead holder's session is
			// removed and disconnected here.
			while (!claimedSessionList_.isEmpty())
			{
				enumeration = claimedSessionList_.keys();
				if (!enumeration.hasMoreElements()) continue; // the last receiver freed its session meanwhile
				Thread curThread = (Thread)enumeration.nextElement();
				if (curThread.isAlive())
				{
					baseServer_.log(6, "Waiting on thread " + curThread);
					curThread.join();
					baseServer_.log(6, "done Waiting");
				}
				else {
					LibrarySession curSession = (LibrarySession)claimedSessionList_.remove(curThread);
					if (curSession != null) curSession.disconnect(); // null when it freed its session meanwhile
				}
			}
		}
		catch (Throwable e)
		{
			baseServer_.log(4,e);
		}
	}

	public void shutdown()
	{
		// Set before the ping, so the accept loop sees it as soon as the blocked accept returns.
		m_done = true;
		try
		{
			// connect to my own server port to abort accept call
			baseServer_.log(6, "Starting to shut SmtpListener down");
			SocketUtilities.pingServerSocket(m_ControlSocketServer);
		}
		catch (Throwable e)
		{
			baseServer_.log(4,e);
		}
	}

	// Handle a server request.  Currently none implemented
	public void handleRequest(Long requestId)
		throws IfsException
	{
		baseServer_.log(6, "Server request " + requestId + " ignored");
	}

	public int getFreeSessionCount()
	{
		return (freeSessionList_ == null) ? 0 : freeSessionList_.size();
	}

	public int getActiveSessionCount()
	{
		return (claimedSessionList_ == null) ? 0 : claimedSessionList_.size();
	}

	public int getPort()
	{
		return m_SmtpPort;
	}

}
