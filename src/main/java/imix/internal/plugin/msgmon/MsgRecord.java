/*
 * Keeps the times, in milliseconds taken from System.nanoTime, at which one message passes each
 * stage, and renders them as a single log line. There are two paths. For a sent message,
 * setSendMsgTime is followed by setRecvAckTime, and duration is ack minus send. For a received
 * message, the calls run setHdlRecvMsgTime, setSmRecvTime, setSessionRecvTime,
 * setListenerRecvTime, then one setListenerProcessTime per step, then setSendAckTime, and duration
 * is ack minus hdl. A nonzero hdlRecvMsgTime tells both toString variants to use the received
 * layout, and setMessage adds a header summary at the end of the line.
 */
package imix.internal.plugin.msgmon;

import imix.FieldNotFound;
import imix.Message;
import imix.internal.msg.MessageConverter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgRecord {
	/**
	 * Shared by every instance; each constructor pre-increments it, so the first record gets id 1.
	 */
	static int staticCount = 0;
	int id = 0;
	long sendMsgTime;
	long recvAckTime;
	long hdlRecvMsgTime;
	long smRecvTime;
	long sessionRecvTime;
	long listenerRecvTime;
	List<String> steps = new ArrayList<String>();
	Map<String, Long> listenerProcessTime = new HashMap<String, Long>();
	long sendAckTime;
	/**
	 * Stays -1 until one of the two ack setters runs; isPossError and both renderings treat a
	 * negative value as "-1".
	 */
	long duration = -1;
	/**
	 * setMessage appends rather than assigns, so calling it twice joins two summaries.
	 */
	String msgAbstract = "";
	Message message;
	
	public MsgRecord() {
		super();
		id = ++staticCount;
	}

	
	private final boolean isNano = true;
	public long getCurrentTime(){
		// Gives milliseconds from an arbitrary origin, so only differences between two calls carry
		// meaning.
		return System.nanoTime()/1000000;
	}

	public void setSendMsgTime() {
		this.sendMsgTime = getCurrentTime();
	}

	public void setRecvAckTime() {
		this.recvAckTime = getCurrentTime();
		// Needs setSendMsgTime first; otherwise sendMsgTime is 0 and duration equals the raw clock
		// value.
		this.duration = recvAckTime - sendMsgTime;
	}

	public void setHdlRecvMsgTime() {
		this.hdlRecvMsgTime = getCurrentTime();
	}

	public void setSmRecvTime() {
		this.smRecvTime = getCurrentTime();
	}

	public void setSessionRecvTime() {
		this.sessionRecvTime = getCurrentTime();
	}

	public void setListenerRecvTime() {
		this.listenerRecvTime =getCurrentTime();
	}

	/**
	 * steps keeps call order for output. A repeated name is appended again, but the map keeps only
	 * its latest time, so both entries show that later time.
	 */
	public void setListenerProcessTime(String stepName) {
		steps.add(stepName);
		this.listenerProcessTime.put(stepName,getCurrentTime());
	}

	public void setSendAckTime() {
		this.sendAckTime = getCurrentTime();
		// Example: hdl 100 and ack 130 give a duration of 30.
		this.duration  = sendAckTime - hdlRecvMsgTime;
	}
	public void setMessage(Message message) {
		this.message = message;
		try{
			// tags: 35 MsgType, 34 MsgSeqNum, 50 SenderSubID, 57 TargetSubID, 128 DeliverToCompID, 58 Text
			msgAbstract +="<" + message.getHeader().getString(35)+ ">" ;
			if (message.getHeader().isSetField(34)){
				msgAbstract +="["+message.getHeader().getString(34)+"] " ;
			}
			if (message.getHeader().isSetField(50)){
				msgAbstract +=" SSub="+message.getHeader().getString(50)+";";	
			}
			if (message.getHeader().isSetField(57)){
				msgAbstract +=" TSub="+message.getHeader().getString(57)+";";	
			}
			if (message.getHeader().isSetField(128)){
				msgAbstract +=" Deli="+message.getHeader().getString(128)+";";	
			}
			if (message.isSetField(58)){
				msgAbstract +=" Text="+message.getString(58);	
			}

		}catch(FieldNotFound e){
			e.printStackTrace();
		}
		
	}
	public void setMessage(String msgStr) {
		try{
			// On a parse failure the trace is printed, and neither message nor msgAbstract
			// changes.
			Message msg = MessageConverter.stringToMessage(msgStr, false, false);
			setMessage(msg);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	private static String format(long time) {
		return getmmssSSS(time);
	}
	private static String getmmss(long time) {
        Date dDate = new Date(time);
        // A new formatter is built on every call, and it uses the default time zone.
        return new SimpleDateFormat("mm:ss").format(dDate);
	}
	private static String getmmssSSS(long time) {
        Date dDate = new Date(time);
        return new SimpleDateFormat("mm:ss.SSS").format(dDate);
	}

	public String toString() {
		return toStringRelative();
	}
	public String toStringAbsolute() {
		String str = "";
		str +=  id;
		// hdlRecvMsgTime is nonzero only on the received path, so it selects the received layout.
		if (this.hdlRecvMsgTime != 0){
			if(this.duration < 0){
				str +=  " :-1"+ "\t";
			}else{
				str += " :" +  duration + "\t";				
			}
			str +=  " (hdl)"+  format(hdlRecvMsgTime)
			 +  " (sem)" + format(smRecvTime)
			 +  " (son)" + format(sessionRecvTime)
			 +  " (lis)" + format(listenerRecvTime) + this.getListenerProcessTimeAbsolute()
			 +  " (ack)" + format(sendAckTime);				
		}else{
			if(this.duration < 0){
				str +=  " :-1"+ "\t";
			}else{
				str += " :" +  duration + "\t";				
			}			
			str +=  " (son)" + format(sendMsgTime)
				+  " (ack)" + format(recvAckTime)	
				+"\t\t\t\t";
		}
		str +="\t\t" + msgAbstract +"\t";
		return str;
	}
	public String toStringRelative() {
		String str = "";
		str +=  id;
		if (this.hdlRecvMsgTime != 0){
			if(this.duration < 0){
				str +=  " :-1"+ "\t";
			}else{
				str += " :" +  duration + "\t";
			}
			// Each value is a gap from the previous stage. Example: session 1000, lis 1004, step A
			// 1010, step B 1015, ack 1020 renders as (lis)4 (A)6 (B)5 (ack)5.
			str += "(hdl)" +  format(hdlRecvMsgTime)
			 + "\t(lis)" + (listenerRecvTime - this.sessionRecvTime) + this.getListenerProcessTimeRelative()
			 + "\t(ack)" + (sendAckTime - (steps.isEmpty() ? listenerRecvTime : this.listenerProcessTime.get(steps.get(steps.size()-1))));
		}else{
			if(this.duration < 0){
				str +=  " :-1"+ "\t";
			}else{
				str += " :" +  duration + "\t";
			}			
			str +=  " (son)" + format(sendMsgTime)
				+  " (ack)" + format(recvAckTime)	
				+"\t\t\t\t";
		}
		str +="\t\t" + msgAbstract +"\t";
		return str;
	}
	/**
	 * Flags records with no ack yet (negative) or a duration over 1000 ms.
	 */
	public boolean isPossError() {
		if(this.duration < 0){
			return true;
		}
		if(this.duration >1000){
			return true;
		}
		return false;
	}


	public String getListenerProcessTimeAbsolute() {
		String str = "";
		for(String step : steps){
			str += "\t(" + step +")" + format(listenerProcessTime.get(step));
		}
		return str;
	}

	public String getListenerProcessTimeRelative() {
		// Starts from the listener receive time, so the first step shows its gap from that point.
		long formerStepTime = this.listenerRecvTime ;
		String str = "";
		for(String step : steps){
			str += "\t(" + step +")" + (listenerProcessTime.get(step)-formerStepTime);
			formerStepTime = listenerProcessTime.get(step);
		}
		return str;
	}


	public int getId() {
		return id;
	}
}
