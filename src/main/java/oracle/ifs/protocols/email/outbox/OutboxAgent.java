package oracle.ifs.protocols.email.outbox;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.ifs.beans.Folder;
import oracle.ifs.beans.FolderDefinition;
import oracle.ifs.beans.FolderPathResolver;
import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibraryObjectDefinition;
import oracle.ifs.beans.LibraryService;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.beans.Search;
import oracle.ifs.beans.SearchResultObject;
import oracle.ifs.beans.parsers.ParserCallback;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsEvent;
import oracle.ifs.common.IfsEventHandler;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.ParameterTable;
import oracle.ifs.common.Transaction;
import oracle.ifs.management.domain.IfsServer;
import oracle.ifs.management.domain.Server;
import oracle.ifs.protocols.email.beans.Message;
import oracle.ifs.protocols.email.beans.MessageDefinition;
import oracle.ifs.protocols.email.beans.MessageInterface;
import oracle.ifs.protocols.email.beans.Rfc822Message;
import oracle.ifs.protocols.email.beans.Rfc822MessageDefinition;
import oracle.ifs.protocols.email.parser.RFC822Parser;
import oracle.ifs.protocols.email.smtp.SmtpSender;
import oracle.ifs.search.AttributeSearchSpecification;
import oracle.ifs.search.FolderRestrictQualification;
import oracle.ifs.search.FreeFormQualification;
import oracle.ifs.search.SearchClassSpecification;
import oracle.ifs.search.SearchClause;
import oracle.ifs.search.SearchSortSpecification;

/**
 * A long-running thread that,
 *  - listens for arrivals in the outbox public folder
 *  - sends any items that get there
 *  - if unable to send them, will try for a configurable amount of time
 *  - if it cannot send them in that amount of time, it will bounce them,
 *    delivering on the embedded reversePath.
 */
public class OutboxAgent extends IfsServer implements IfsEventHandler, ParserCallback
{

	private LibrarySession m_Session;

	protected java.util.Vector foldersToCheck_;


	// The outbox folder.
	protected Folder outbox_;

	// Hashtable containing the ids of messages that are already queued for sending
	private Hashtable retryList_;

	// Vector containing the message holder objects
	private Vector workingMsgs_;

	/**
	 * Holders due for sending now. checkFolder and holder threads add to it, and sendAll drains
	 * it.
	 */
	private Vector readyToSend_;

	/**
	 * Messages that were sent or bounced, freed at the end of sendAll.
	 */
	private Vector discardList_;

	// The arrival of any message into the outbox will trigger an immediate
	// wakeup of the outbox agent, and it will try an initial send at that
	// time.  However, we don't want to do too much retrying, so this OutboxAgent
	// maintains a consolidated schedule of retries.
	private final static long INITIAL_DELAY = 1000L * 60L * 5L;

	// default time for wich retries should be done before giving up
	private final static long DEFAULT_EXPIRE_DELAY = 60L * 60L * 24L * 7L * 1000L; // 1 week

	// actual time for which retries should be done
	private long  expireDelay_;

	// The (flattened) path of the outbox public folder.
	private String outboxPath_;


	/**
	 * Set in preRun and used in the class filter of checkFolder.
	 */
	private long rfc822MessageClassId_;
	private long MessageClassId_;


	public static void main(String [] args) throws Exception
	{
		// Run any startup code.

		IfsException.setVerboseMessage(true);

		ParameterTable pt = new ParameterTable(args, "parameterfile");

		String serviceName = pt.getString("IFS.SERVER.PROTOCOL.OUTBOX.Service");
		String schemaPassword = pt.getString("IFS.SERVER.PROTOCOL.OUTBOX.SchemaPassword");

		LibraryService.startService(serviceName, schemaPassword);
		OutboxAgent server = new OutboxAgent();

		server.initialize("Outbox", serviceName, schemaPassword, pt,null,6);
		server.start();
	}

	public OutboxAgent() throws IfsException
	{
		super();
	}


	public void preRun() throws IfsException
	{
		log(2, "Start request");

		m_Session = connectSession();

		m_Session.setAdministrationMode(true);

		// Grab the initial contents of the folder before enabling event listening.
		// If any items are in the outbox that were not acted upon, act upon them. Do this before the
		// agent enables event listening.
		try
		{
			// Find the Outbox folder
			FolderPathResolver folderPathResolver = new FolderPathResolver(m_Session);
			folderPathResolver.setRootFolder();
			log(6, "Outbox path = " + outboxPath_);
			outbox_ = (Folder)folderPathResolver.findPublicObjectByPath(outboxPath_);
			log(6, "Got it");
		}
		catch(IfsException e)
		{
			switch ( e.getErrorCode() )
			{
				// Couldn't find the outbox, we'll create one
				case 10201:
				case 30619:
						FolderDefinition fdef = new FolderDefinition(m_Session);
					fdef.setName("outbox");
					outbox_ = (Folder) m_Session.createPublicObject(fdef);
					// The created folder is always named "outbox" and placed in the root folder,
					// whatever outboxPath_ holds.
					m_Session.getRootFolder().addItem(outbox_);
					break;
				default:
					throw e;
			}
		}

		// Throwaway objects are created only to learn the two class ids. checkFolder needs them in
		// its SQL, so this must run before the first scan.
		try
		{
			Rfc822MessageDefinition rmd = new Rfc822MessageDefinition(m_Session);
			Rfc822Message Msg = (Rfc822Message)m_Session.createPublicObject(rmd);
			rfc822MessageClassId_ = Msg.getClassId();
			Msg.free();

			MessageDefinition md = new MessageDefinition(m_Session);
			Message msg = (Message)m_Session.createPublicObject(md);

			MessageClassId_ = msg.getClassId();

			msg.free();
		}
		catch(IfsException e)
		{
			log(2,e);
			throw e; // rethrow
		}

		// Scans the outbox before events are enabled, per the note above, so items left from a
		// previous run are queued.
		checkFolder(outbox_.getId());

		// Enable event checking.
		enableEventListening();

		startTimer();

		try
		{
			updateDynamicProperties();
		}
		catch (Exception e) {}
	}


	public void run()
	{

		try
		{
			while (!stopRequested())
			{
				try
				{
					log(6, "Start of handle loop");

					handleRequests();
					processEvents();
					sendAll();
					log(6, "Done processing");

					waitServer();
				} // try for handling exceptions that occur during each processing loop
				catch(Throwable e)
				{
					log(4, e);
					// continue processing
				}
				// end handling exceptions in processing loop
			} // while

			log(6, "Exiting handle loop");
		} // handle exceptions from start of run handling, available session, etc.
		catch(Exception e)
		{
			log(4, e);
			// exit agent
		}
		// end handling exceptions from start of run handling

	} // run


	protected void handleStopRequest() throws IfsException, Exception
	{
		super.handleStopRequest();

		log(2, "Stop request");
	}

	public boolean supportsPriority()
	{
		return false;
	}

	// not all servers will support suspend/resume operation
	public boolean supportsSuspendResume()
	{
		return true;
	}

	protected void handleSuspendRequest() throws IfsException, Exception
	{
		super.handleSuspendRequest();

		log(2, "Suspend request1");
		// Holder threads already sleeping are not stopped here and still requeue their messages
		// when due.
		disableEventListening();
		stopTimer();
	}

	protected void handleResumeRequest() throws IfsException, Exception
	{
		super.handleResumeRequest();

		log(2, "Resume request");
		enableEventListening();
		startTimer();
	}

	protected void handleTimerExpired() throws IfsException, Exception
	{
		super.handleTimerExpired();

		log(6, "Timer event");
	}



	public void postRun()
	{

		try
		{
			// stop the timer
			stopTimer();

			// disable event listening.
			disableEventListening();

			// and disconnect our session
			disconnectSession();
			m_Session = null;
		}
		// handle exceptions found during postRun handling
		catch(Exception e)
		{
			log(6, e);
			// We've done the best we can. Thread rolling over and dying.
		}
		// end handling exceptions found during postRun handling

		try
		{
			updateDynamicProperties();
		}
		catch (Exception e) {}

	} // postRun


	public void enableEventListening() throws IfsException
	{
		try
		{
			m_Session.registerEventHandler(outbox_, this);
		}
		catch(IfsException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new IfsException(46002, e);
		}
	} // enableEventListening

	public void disableEventListening()
	{
		try
		{
			m_Session.deregisterEventHandler(outbox_, this);
		}
		// no handling
		catch(Exception e)
		{
			log(6, e);
			// Continue with processing.
		}
		// end no handling
	} // disableEventListening

	public void handleEvent(IfsEvent event) throws IfsException
	{
		if(event.getEventStatus() == 2)
		{
			log(6, "Got outbox event");
			// Only events with status 2 are queued. notify wakes a thread waiting on this agent's
			// monitor.
			queueEvent(event);
			doNotifyAgent();
		}
	}

	public void processEvent(IfsEvent event) throws IfsException
	{
		log(6, "PROCESS EVENT + " + event.getId());
		// The event id is looked up as a folder and rescanned. Messages already in retryList_ are
		// skipped.
		checkFolder(event.getId());
	}

	public void initialize() throws IfsException
	{
		ParameterTable params = getParameterTable();

		outboxPath_ = params.getString("OutboxPath", "");

		// Limit for retrying, counted from the first send attempt.
		expireDelay_ = params.getLong("ExpireDelay", DEFAULT_EXPIRE_DELAY);

		foldersToCheck_ = new Vector();
		retryList_ = new Hashtable();
		workingMsgs_ = new Vector();
		readyToSend_ = new Vector();
		discardList_ = new Vector();
	}

	public void checkFolder (Long id)
	{
		Folder folder = null;


		log (6,"Send id = " + id);

		try
		{
			folder = (Folder) m_Session.getPublicObject(id);

			FolderRestrictQualification frq = new FolderRestrictQualification();
			// Only direct children of the folder are searched, and only those whose class is one
			// of the two message classes.
			frq.setStartFolder(folder);
			frq.setMultiLevel(false);
			frq.setSearchClassname("PO");

			FreeFormQualification ffq = new FreeFormQualification();

			// construct some sql that includes messages or rfc822messages
			String sqlStr = "PO.classid in (" + rfc822MessageClassId_ + "," + MessageClassId_ + ")";




			log (6,"sqlstr=" + sqlStr);
			ffq.setSqlExpression(sqlStr);

			SearchClause sc = new SearchClause(frq, ffq, 1);

			SearchClassSpecification scp = new SearchClassSpecification();
			scp.addSearchClasses(new String[] {"PUBLICOBJECT"}, new String[] {"PO"});

			SearchSortSpecification sss = new SearchSortSpecification();
			sss.add("CREATEDATE", true);

			AttributeSearchSpecification asp = new AttributeSearchSpecification();
			asp.setSearchClassSpecification(scp);
			asp.setSearchQualification(sc);
			asp.setSearchSortSpecification(sss);

			Search searchResult = new Search(m_Session, asp);

			searchResult.open();

			SearchResultObject[] searchObjs = searchResult.getItems();

			if ((searchObjs != null) && (searchObjs.length > 0))
			{
				log (6,"Number of items=" + searchObjs.length);
				for (int i = 0; i < searchObjs.length; i++)
				{
					LibraryObject item = searchObjs[i].getLibraryObject();

					if ((item instanceof Rfc822Message) || (item instanceof Message))
					{
						Long msgId = item.getId();

						// is this messageId already being sent?
						if (retryList_.containsKey(msgId) == false)
						{
							retryList_.put(msgId, new Boolean(true));
							log (6,"Adding " + msgId + " to readyToSend_");
							// sendAll doubles the delay before the first send
							readyToSend_.addElement(new MessageHolder(msgId,folder.getId(),INITIAL_DELAY / 2, this,0));
						}
						else
						{
							log (6,"Already doing " + msgId);
						}
					}
				}
			}
			searchResult.close();

			try
			{
				updateDynamicProperties();
			}
			catch (Exception e) {}

		}
		catch (IfsException e)
		{
			log(6,e);
		}


	} // done doing checkFolder

	// empty the readyToSend_ vector
	void sendAll ()
	{
		Transaction transaction = null;
		SmtpSender sender = null;

		try
		{
			sender = new SmtpSender(m_Session,this);

			transaction = m_Session.beginTransaction();

			log (6,"Count to send = " + readyToSend_.size());
			while (readyToSend_.size() > 0)
			{
				MessageHolder item = (MessageHolder)readyToSend_.firstElement();

				// Removed before the lookup, so a message deleted meanwhile cannot block the queue, and
				// before sending, so a retry holder for the same message can be added back without
				// being drained twice in this pass.
				readyToSend_.removeElement(item);

				MessageInterface msg = (MessageInterface)m_Session.getPublicObject(new Long(item.msgId_));

				try
				{
					updateDynamicProperties();
				}
				catch (Exception e) {}
				// Each pass doubles the stored delay. A holder from checkFolder carries 150000 ms,
				// so retries wait 5, 10, 20, 40 minutes and so on.
				sendIt (sender,msg,item.folderId_,item.delay_*2,item.startTime_);
			}

			// discard stuff here
			Enumeration enumeration = ((Vector) discardList_.clone()).elements();
			while (enumeration.hasMoreElements())
			{
				MessageInterface curMsg = (MessageInterface)enumeration.nextElement();

				log (6,"Discard Msg " + curMsg.getId());
				curMsg.free();
				discardList_.removeElement(curMsg);
			}

			// Frees of sent and bounced messages are committed together. On any IfsException or
			// IOException the finally block aborts the transaction instead.
			m_Session.completeTransaction(transaction);
			transaction = null;
		}
		catch (IfsException e)
		{
			log (6,e);
		}
		catch (IOException e)
		{
			log (6,e);
		}
		finally
		{
			if (transaction != null)
			{
				try
				{
					log (6,"Aborting Transaction");
					m_Session.abortTransaction(transaction);
				}
				catch (IfsException ignored) {}
			}

			// Runs on success and failure alike.
			if (sender != null) sender.done();
		}
	}


	void sendIt (SmtpSender sender,MessageInterface msg,long folderId,long delay,long startTime)
	{
		boolean success = false;
		Vector badRecipients = new Vector();

		// Zero marks a first attempt; the expiry window is measured from this moment onward.
		if (startTime == 0)
			startTime = System.currentTimeMillis();

		try
		{
			log (6,"Send " + msg.getName() + " delay = "+(delay/(1000*60)));

			try
			{
				// badRecipients is filled by deliver and later reported per recipient in a bounce.
				// Any Throwable from deliver counts as a failed send.
				success = sender.deliver(msg,badRecipients);
				log (6,"Finished sending " + msg.getName() +" result = "+success);
			}
			catch (Throwable e)
			{
				log(6,e);
			}

			if (success == true)
			{
				log (6,msg.getName() + " has been sent");
				discardList_.addElement(msg);
			}
			else
			{
				// check if msg has expired
				if ((startTime + expireDelay_) < (System.currentTimeMillis() + delay))
				{
					// If so, bounce message
					log (6,msg.getName() + " has been bounced");
					bounceIt(msg,System.currentTimeMillis() - startTime, badRecipients,sender.getLocalAddress());
				}
				else
				{
					Runnable msgHolder;
					// if the message should be retried, add to working list and resubmit into event loop
					log (6,msg.getName() + " will be retried");
					// Each retry gets its own thread, which sleeps until due and then puts the
					// holder back on readyToSend_.
					workingMsgs_.addElement(msgHolder = new MessageHolder(msg.getId(), folderId, delay, this, startTime));

					(new Thread(msgHolder)).start();
				}
			}
		}
		catch(IfsException e)
		{
		}

		try
		{
			updateDynamicProperties();
		}
		catch (Exception e) {}
	}


	// build a delivery status report for the senders of the message and
	// queue the message for discarding
	void bounceIt(MessageInterface msg, long delay, Vector recipients,InetAddress fqdn)
	{

		StringBuffer bounceMsg = new StringBuffer();
		StringBuffer svrId = new StringBuffer();

		String boundary = "123";

		try
		{
			String[] fromList = msg.getFromList();

			if ((fromList != null) && (fromList.length > 0))
			{
				bounceMsg.append ("To:");

				int i = 0;
				int length = 0;
				String sep = " ";
				for (i = 0;i < fromList.length ;i++)
				{
				//  dont split header lines
					if (bounceMsg.length() - length > 60)
					{
						bounceMsg.append ("\r\n");
						length = bounceMsg.length();
					}

					bounceMsg.append (sep + fromList[i]);

					log (6,"return address: "+ fromList[i]);
					sep = ", ";
				}

				bounceMsg.append ("\r\nContent-type: multipart/report; report-type=delivery-status; boundary=" + boundary + "\r\n");
				bounceMsg.append ("Subject: Unable to send\r\n");
				bounceMsg.append ("\r\n\r\n--" + boundary + "\r\n");
				bounceMsg.append ("Content-Type: text/plain\r\n");
				bounceMsg.append ("\r\n");
				// delay is the elapsed time since the first attempt, in ms. For example, 90000
				// reports 90 seconds.
				bounceMsg.append ("Could not send message for "+(delay/1000)+" seconds\r\n");
				bounceMsg.append ("\r\n--" + boundary + "\r\n");
				bounceMsg.append ("Content-type: message/delivery-status\r\n");
				bounceMsg.append ("\r\n");
				bounceMsg.append ("Reporting-MTA: dns; "+fqdn+"\r\n");

				// sendIt always passes a Vector, so the else branch is reached only by other
				// callers passing null.
				if (recipients != null)
				{
					Enumeration enumeration = recipients.elements();
					while (enumeration.hasMoreElements())
					{
						String curRecipient = (String)enumeration.nextElement();
						bounceMsg.append ("Final-Recipient: rfc822; " + curRecipient + "\r\n");
						bounceMsg.append ("Action: failed\r\n");
						bounceMsg.append ("Status: 5.1.0\r\n");
						bounceMsg.append ("\r\n");
					}
				}
				else
				{
					bounceMsg.append ("Status: 5.0.0\r\n");
					bounceMsg.append ("Action: failed\r\n");
				}

				bounceMsg.append ("\r\n--" + boundary + "\r\n");
				bounceMsg.append ("Content-type: text/rfc822-headers\r\n");
				bounceMsg.append ("\r\n");

				if (msg instanceof Rfc822Message)
				{
					try
					{
						java.io.InputStream hdr_is = ((Rfc822Message)msg).getBodyPart().getHeaderStream();
						java.io.Reader hdr_rdr = new java.io.InputStreamReader(hdr_is);
						char[] hdr_buf = new char[1024];
						int read;
						// An IOException ends the copy early, and the bounce then goes out with
						// whatever headers were read.
						while ((read = hdr_rdr.read(hdr_buf)) >= 0) {
							bounceMsg.append(hdr_buf, 0, read);
						}
					}
					// Ignore file errors while sending bounce message
					catch (java.io.IOException e) {}
				}
				else if (msg instanceof Message)
				{
					String[] header = ((Message)msg).getRFC822Header();
					for (i=0;i < header.length ;i++)
						bounceMsg.append (header[i]);
				}

				bounceMsg.append ("\r\n--" + boundary + "--\r\n");


				RFC822Parser parser = new RFC822Parser(m_Session);

				log (6,"Make msg here");

				log (6,bounceMsg.toString());

				// The parser calls back into postOperation, which files the new report in outbox_,
				// so the bounce is sent through this same agent like any other message.
				parser.parse(new StringBufferInputStream(bounceMsg.toString()),this, null);
			}

			// Reached even when fromList is empty, so such a message is discarded without a
			// bounce. An IfsException here, including one rethrown by signalException during
			// parsing, skips this line and leaves msg off discardList_.
			discardList_.addElement(msg);
		}
		catch (IfsException e)
		{
		}
	}

	void doNotifyAgent()
	{
		synchronized (this)
		{
			notify();
		}
	}

	public LibraryObjectDefinition
	preOperation(LibraryObject lo, LibraryObjectDefinition def)
		throws IfsException
	{
		return def;
	}


	public void
	postOperation(LibraryObject lo)
		throws IfsException
	{
		log(6,"Adding " + lo.getName());
		outbox_.addItem((PublicObject)lo);
	}


	/**
	 * Rethrowing makes a parser error abort the bounce in bounceIt.
	 */
	public void signalException (IfsException e) throws IfsException
	{
		throw e;
	}


	private class MessageHolder implements Runnable
	{
		long msgId_;
		Date date_;
		long folderId_;
		long delay_;
		OutboxAgent agent_;
		Thread thread_ = null;
		boolean abort_ = false;

		long startTime_;

		MessageHolder(long msgId,long folderId,long delay,OutboxAgent agent,long startTime)
		{
			msgId_ = msgId;
			folderId_ = folderId;
			delay_ = delay;
			agent_ = agent;
			startTime_ = startTime;

			// Absolute time at which the holder becomes due again.
			date_ = new Date( System.currentTimeMillis() + delay);
		}

		/**
		 * Sets abort_ before interrupting so the woken thread leaves the loop and drops the
		 * message instead of queuing it.
		 */
		public void interrupt ()
		{
			abort_ = true;
			if (thread_ != null)
				thread_.interrupt();
		}

		public void run ()
		{
			thread_ = Thread.currentThread();

			// Loops because sleep can end early on interrupt. The due time is re-checked each
			// time, and abort_ is checked so an interrupted holder is not queued.
			while ((abort_ == false) && date_.after(new Date()))
			{
				 try
				{
					Thread.sleep(date_.getTime() - System.currentTimeMillis());
				}
				catch (InterruptedException e) {  }
			}

			if (abort_ == false)
			{
				readyToSend_.addElement(this);
				agent_.doNotifyAgent();
			}

			// Removed only after requeuing, so updateDynamicProperties counts the holder in one
			// list or the other.
			agent_.workingMsgs_.removeElement(this);

			try
			{
				updateDynamicProperties();
			}
			catch (Exception e) {}
		}
	}



	public boolean isAgent()
	{
		return true;
	}

	public void updateDynamicProperties() throws Exception
	{
		int queuedMsgCount = readyToSend_.size();
		int deferedMsgCount = workingMsgs_.size();

		// Publishes the queued and waiting counts as server properties.
		AttributeValue av = AttributeValue.newAttributeValue(queuedMsgCount);
		av.setName("ReadyToSendMessageCount");
		handlePropertyChangeRequest(av);

		av = AttributeValue.newAttributeValue(deferedMsgCount);
		av.setName("WaitingForRetryMsgCount");
		handlePropertyChangeRequest(av);
	}

	public boolean isPropertyReadonly(String name) throws IfsException
	{
		super.isPropertyReadonly(name);

		// Every property is reported read-only, whatever its name.
		return true; // read-only properties
	}

	protected void handlePropertyChangeRequest(AttributeValue av) throws Exception
	{
		super.handlePropertyChangeRequest(av);
	}

}
