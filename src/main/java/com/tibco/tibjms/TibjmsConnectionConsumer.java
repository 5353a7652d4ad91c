package com.tibco.tibjms;

import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

//***********************************************************************
//
// TibjmsConnectionConsumer.java : ConnectionConsumer implementation
//
//***********************************************************************

/**
 * 
 * <p>
 * <code>ConnectionConsumer</code> is the implementation of <code>javax.jms.ConnectionConsumer</code> interface 

 * @see javax.jms.ConnectionConsumer
 * 
 */ 
class TibjmsConnectionConsumer implements ConnectionConsumer {

    //***********************************************************************
    //
    // Fields
    //
    //***********************************************************************

    TibjmsConnection 	_connection = null;
    Destination 	_destination = null;
    String		_durableName = null;
    String		_selector = null;
    ServerSessionPool	_pool = null;
    /**
     * Batch size per ServerSession; zero or a negative value is treated as 1.
     */
    int			_max_messages = 0;
    TibjmsxSessionImp	_session = null;
    TibjmsMessageConsumer _consumer = null;
    Thread		_receiver = null;
    Object		_lock = new Object();
    boolean		_closed = false;
    /**
     * Batch buffer for one dispatch; it is emptied at the start of each dispatch and again after a
     * failure, so no messages are held between dispatches.
     */
    Vector              _messages = new Vector();

    //***********************************************************************
    //
    // Supporting Classes
    //
    //***********************************************************************

    class MR implements Runnable {
	/**
	 * The loop has no body: all the work is in _dispatchMessages, and the thread ends when that
	 * returns false.
	 */
	public void run()  {
	    while (_dispatchMessages()) {
	    }
	}
    }

    //***********************************************************************
    //
    // Internal Methods
    //
    //***********************************************************************

    void _onFTSwitch(TibjmsxStream stream) {
	TibjmsxSessionImp session = null;
	// Reads the field once, so the null check and the call use the same reference; nothing is
	// forwarded until _create has set _session.
	session = _session;
	if (session != null)
	    session._onFTSwitch(stream);
    }

    /**
     * Returns true after a batch has been handed to a started ServerSession, and false when the
     * first receive yields null or any JMSException occurs.
     */
    boolean _dispatchMessages() {
	boolean		   brval = true;
	int		   count = 0;
	TibjmsMessage	   msg = null;
	TibjmsxSessionImp  session = null;
	ServerSession	   ss = null;
	TibjmsMessageConsumer mc = null;

	_messages.removeAllElements();
	try {
	    // Only the first receive uses 0L and later ones use -2L; if the first returns null,
	    // nothing is fetched from the pool.
	    if ((msg = (TibjmsMessage)_session._receive(_consumer,0L)) != null) {
		do {
		    _messages.addElement(msg);
		    count++;
		    // With _max_messages = 3 the loop stops after the third message, or sooner once a
		    // receive returns null; with 0 the limit is 1, so it breaks after the first message.
		    if (count < (_max_messages > 0 ? _max_messages : 1))
			msg = (TibjmsMessage)_session._receive(_consumer,-2L);
		    else
			break;
		} while (msg != null);
		ss = _pool.getServerSession();
		Session jms_sess = ss.getSession();
		if (jms_sess instanceof TibjmsxSessionImp){
		    session = (TibjmsxSessionImp)jms_sess;
		}
		else
		    throw new JMSException("ServerSession returned foreign Session object");

		// A transacted non-XA session is rejected only when the server version number is below
		// 40400.
		if(session.getTransacted() && !session.getXa() && session._connection._server_version_numeric < 40400)
				throw new JMSException("ServerSession returned transacted session. Must use non-transacted sessions for ServerSessionPool when EMS server version is less that 4.4");

		if (session._consumers.size() > 1)
		throw new JMSException("ServerSession returned a Session which already has consumers.");
		TibjmsxSessionImp prev_ps = session._connectionConsumerSession;
		session._connectionConsumerSession = _session;
		mc = session._getTempConsumer();
		if ((mc != null) &&
		    (prev_ps != null) &&
		    (prev_ps != _session)) {
		    session._removeConsumer(mc);
		    mc._clearMessages();
		    mc = null;
		} 
		if (mc == null) {
		    mc = session._addConsumer(_consumer._consid,
					      session,
					      _destination,
					      _durableName,
					      _selector,
					      false);
		    mc._isFake = true;
		}
		// Messages are posted in the order received, before start(), so the session has the whole
		// batch when it runs.
		for (int i = 0; i < _messages.size(); i++) {
		    session._postMessage(mc,(TibjmsMessage)_messages.elementAt(i),false);
		}
		try {
		    if (_connection._traceTarget != 0) {
			Object[] oparams = new Object[3];
			oparams[0] = new Long(_connection._connid);
			oparams[1] = new Long(session._sessid);
			oparams[2] = new Integer(_messages.size());					     
			TibjmsxTrace.write(_connection._traceTarget,
					   "Server Session Start " +
					   "conn={0,number,###0.##} " +		
					   "sess={1,number,###0.##} " +
					   "msgcnt={2,number,###0.##}",
					   oparams);
		    }
		    ss.start();
		} catch (JMSException e) {
		    // The exception is logged here with its linked cause and rethrown, so the outer
		    // handler ends the receiver loop.
		    Tibjmsx.print("Exception has been thrown by ServerSession.start() method:");
		    e.printStackTrace();
		    if (e.getLinkedException() != null) {
                       Tibjmsx.print("LinkedException:");
                       e.getLinkedException().printStackTrace();                
                       }			
		    throw e;
		}
	    }
	    else
		brval = false;
	} catch (JMSException e) {
	    // The error is printed only while both the session and the connection are open; failures
	    // after either has closed end the loop silently.
	    if (!_session._closed && !_connection._closed) {
		Tibjmsx.print("*** Unexpected Exception in ConnectionConsumer for "+
			      _destination.toString()+" ***:");
		e.printStackTrace(System.err);
		if (e.getLinkedException() != null) {
		    Tibjmsx.print("Linked exception:");
		    e.getLinkedException().printStackTrace(System.err);
		}
	    }
	    brval = false;
	    _messages.removeAllElements();
	}
	return brval;
    }

    /**
     * If any step fails, a session that was already opened is closed and the exception propagates;
     * the receiver thread is started and the consumer is registered only after success.
     */
    void _create() throws JMSException {
	String consumerMsg = "Consumer"; 		
	try {
	    if (_connection instanceof TibjmsXAConnection) {
	        if (_connection instanceof TibjmsXATopicConnection) {
	            if (_destination == null || !(_destination instanceof TibjmsTopic))
	                throw (new InvalidDestinationException("Invalid topic"));
    		        _session = (TibjmsxSessionImp) (((TibjmsXATopicConnection) _connection).createXATopicSession());
    		}
 		else if (_connection instanceof TibjmsXAQueueConnection) {
		    if (_destination == null || !(_destination instanceof TibjmsQueue))
	        		throw (new InvalidDestinationException("Invalid queue"));
			    _session = (TibjmsxSessionImp)(((TibjmsXAQueueConnection)_connection).createXAQueueSession());
		}
		else {
		    if (_destination == null)
     	        throw (new InvalidDestinationException("Invalid destination"));
			_session = (TibjmsxSessionImp)(((TibjmsXAConnection)_connection).createXASession());
		}		
	    }
	    // 23 is a provider-specific acknowledge mode
	    else if (_connection instanceof TibjmsTopicConnection) {
		if (_destination == null || !(_destination instanceof TibjmsTopic))
		    throw (new InvalidDestinationException("Invalid topic"));
		_session = (TibjmsxSessionImp)(((TibjmsTopicConnection)_connection).createTopicSession(true,23));
	    }
	    else if (_connection instanceof TibjmsQueueConnection) {
		if (_destination == null || !(_destination instanceof TibjmsQueue))
		    throw (new InvalidDestinationException("Invalid queue"));                
		_session = (TibjmsxSessionImp)(((TibjmsQueueConnection)_connection).createQueueSession(true,23));
	    }
	    else {
		if (_destination == null)
		    throw (new InvalidDestinationException("Invalid destination"));
		_session = (TibjmsxSessionImp)(_connection.createSession(true,23));
	    }
	    // The label passed with the consumer is "Durable" when a durable name was given, otherwise
	    // "Consumer".
	    if (_durableName != null) consumerMsg = "Durable";	
	    _consumer = _session._createConsumer(_destination,
						 _durableName,
						 _selector,
						 false,
						 true,
						 consumerMsg);
	} catch (JMSException e) {
	    if (_session != null) {
		try {
		    _session.close();
		} catch (Exception ee) {}
	    }
	    throw e;
	}

	_receiver = new Thread(new MR());
	_receiver.start();
	_connection._addConnectionConsumer(this);
    }

    //***********************************************************************
    //
    // Constructors
    //
    //***********************************************************************

    private TibjmsConnectionConsumer() {
    }

    /**
     * Construction fails if _create throws, leaving no thread running and nothing registered with
     * the connection.
     */
    TibjmsConnectionConsumer(TibjmsConnection c,Destination d,String dur_name,String s,ServerSessionPool p,int max) throws JMSException {
	_connection = c;
	_destination = d;
	_durableName = dur_name;
	_selector = s;
	_pool = p;
	_max_messages = max;
	_create();
    }

    //***********************************************************************
    //
    // javax.jms.ConnectionConsumer Implementation
    //
    //***********************************************************************

    public ServerSessionPool getServerSessionPool() throws JMSException {
	return _pool;
    }

    public void close() throws JMSException {
	// The _closed check and the update share _lock, so any later call returns at once.
	synchronized (_lock) {
	    if (_closed)
		return;
	    _receiver = null;
	    if (_session != null) {
		_session.close();
	    }
	    _connection._removeConnectionConsumer(this);
	    _closed = true;
	}
    }

}
