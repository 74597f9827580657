/*
 * Tracks start and stop dependencies between sessions and reacts when a session's readiness
 * changes. The constructor reads each configured SessionInfo into the direct dependency map, the
 * reverse depended-on-by index, the wildcard template map and the hangup lists. setSessionManager
 * must be called before updateDependRelation or any readiness check, because those look sessions
 * up through it. When a session goes up or down, updateDependRelation stops its hangup sessions
 * (on down), then starts or closes each session that depends on it according to that dependent's
 * AND/OR relation. isShouldStart answers whether a session may start, given the current readiness
 * of what it depends on.
 */
package imix.internal.plugin.dependency;

import imix.SessionID;
import imix.internal.IMIXLog;
import imix.internal.SessionManager;
import imix.internal.cfg.SessionInfo;
import imix.internal.connection.ConnectionException;
import imix.internal.session.AbstractSession;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DependSessionManager {
	private static final int STOP_TIME_OUT = 3;
	Map<SessionID,CorrelativeOnSessionList> dependOnSessionMap = new HashMap<SessionID,CorrelativeOnSessionList>(); //存储session的依赖关系,session依赖的session
	Map<SessionID,List<SessionID>> beDependOnSessionMap = new HashMap<SessionID,List<SessionID>>(); //存储session被依赖关系，session被session所依赖
	Map<SessionID,CorrelativeOnSessionList> templatedDependOnSessionMap = new HashMap<SessionID,CorrelativeOnSessionList>(); //存储session的模板依赖关系,session依赖的模板session
	/**
	 * Maps a session to the sessions that are stopped when it stops being ready; filled from
	 * configuration in load(), and the value may be whatever getHangupSessionIDs returned.
	 */
	Map<SessionID,List<SessionID>> hangupDependcySessionMap = new HashMap<SessionID, List<SessionID>>();
	/**
	 * Lock held by the add methods and the two getters while they touch the dependency maps.
	 */
	Object synObj = new Object();

	protected IMIXLog log;
	private SessionManager sessionManager;
	private final LinkedList<SessionInfo> sessionInfoList;
	
	/**
	 * A null list is replaced by an empty one, so load() and updateDependRelation() simply iterate
	 * nothing. load() runs here, so the maps are filled before any other call.
	 */
	public DependSessionManager(LinkedList<SessionInfo> sessionInfoList,IMIXLog log) {
		if (sessionInfoList != null) {
			this.sessionInfoList = sessionInfoList;
		} else {
			this.sessionInfoList = new LinkedList<SessionInfo>();
		}
		this.log = log;
		load();
	}
	
	/**
	 * For each session, every direct and template dependency is registered with the session's
	 * single AND/OR flag. Because the flag is only stored when a map entry is first created, the
	 * first registration fixes the relation.
	 */
	private void load() {
		for(SessionInfo sessionInfo: sessionInfoList) {
			//load session dependency
			for(SessionID dependOnSessionID: sessionInfo.getDependSessionIDs()) {
				SessionID sessionID = sessionInfo.getSessionID();
				boolean isAndRelation = sessionInfo.isAndRelationOfDependSessions();
				addDependSessionID(sessionID,dependOnSessionID,isAndRelation);
			}			
			//load templated depend session
			for(SessionID templatedDependOnSessionID: sessionInfo.getTemplatedSessionIDs()){
				SessionID sessionID = sessionInfo.getSessionID();
				boolean isAndRelation = sessionInfo.isAndRelationOfDependSessions();
				addTemplatedDependSessionID(sessionID, templatedDependOnSessionID, isAndRelation);
			}
			//load hangup session
			hangupDependcySessionMap.put(sessionInfo.getSessionID(), sessionInfo.getHangupSessionIDs());
		}
	}

	public void setSessionManager(SessionManager sessionManager) {
		if (sessionManager == null) {
			log.warn("The SessionManager is null");
		}
		this.sessionManager = sessionManager;
	}
	
	/**
	 * addTemplatedDependSessionID:(设置Session之间的模板依赖关系).
	 * @param sessionID
	 * @param templatedDependOnSessionID : like: *,*,*
	 * @param isAndRelation
	 */
	private void addTemplatedDependSessionID(SessionID sessionID,SessionID templatedDependOnSessionID,boolean isAndRelation){
		// The relation flag is set only when the entry is created; later calls keep the existing
		// flag. Duplicate template IDs are dropped by addSessionID.
		synchronized (synObj) {
			if (templatedDependOnSessionMap.get(sessionID) == null) {
				CorrelativeOnSessionList dependOnSessionList = new CorrelativeOnSessionList();
				dependOnSessionList.setRelation(isAndRelation);
				dependOnSessionList.addSessionID(templatedDependOnSessionID);
				templatedDependOnSessionMap.put(sessionID, dependOnSessionList);
			} else {
				CorrelativeOnSessionList dependOnSessionList = templatedDependOnSessionMap.get(sessionID);
				dependOnSessionList.addSessionID(templatedDependOnSessionID);
			}
		}
	}
	
	/**
	 * Records both directions under the lock. Example: addDependSessionID(A, B, true) gives A ->
	 * {B, AND} in dependOnSessionMap and B -> [A] in beDependOnSessionMap. The reverse list does
	 * not skip duplicates, so repeating the same pair lists A twice under B.
	 */
	public void addDependSessionID(SessionID sessionID,SessionID dependOnSessionID,boolean isAndRelation) {
		synchronized (synObj) {
			//Session的依赖关系
			if (dependOnSessionMap.get(sessionID) == null) {
				CorrelativeOnSessionList dependOnSessionList = new CorrelativeOnSessionList();
				dependOnSessionList.setRelation(isAndRelation);
				dependOnSessionList.addSessionID(dependOnSessionID);
				dependOnSessionMap.put(sessionID, dependOnSessionList);
			} else {
				CorrelativeOnSessionList dependOnSessionList = dependOnSessionMap.get(sessionID);
				dependOnSessionList.addSessionID(dependOnSessionID);
			}
			//Session被依赖关系
			if (beDependOnSessionMap.get(dependOnSessionID) == null) {
				// A copy-on-write list lets updateDependRelation iterate the returned list outside
				// the lock while another thread adds to it.
				List<SessionID> beDependOnSessionList = new CopyOnWriteArrayList<SessionID>();
				beDependOnSessionList.add(sessionID);
				beDependOnSessionMap.put(dependOnSessionID, beDependOnSessionList);
			} else {
				List<SessionID> beDependOnSessionList = beDependOnSessionMap.get(dependOnSessionID);
				beDependOnSessionList.add(sessionID);
			}
		}
	}
	
	/**
	 * Returns the internal list itself, not a copy, or null when the session has no entry.
	 */
	public List<SessionID> getDependOnSessionIDList(SessionID sessionID) {
		synchronized (synObj) {
			CorrelativeOnSessionList corrSessionList = dependOnSessionMap.get(sessionID);
			if(corrSessionList != null){
				return corrSessionList.getSessionList();
			}else{
				return null;
			}
		}
	}

	/**
	 * Returns the internal reverse list, or null when no session depends on this one.
	 */
	public List<SessionID> getBeDependOnSessionIDList(SessionID sessionID) {
		synchronized (synObj) {
			return beDependOnSessionMap.get(sessionID);
		}
	}

	/**
	 * isMatching:(根据模板判断当前的sessionID是否匹配对应的Session).
	 * @param templatedSessionID: 模板，各字段可用通配符"*"
	 * @param sessionID: 待匹配的sessionID
	 * @return
	 */
	private boolean isMatching(SessionID templatedSessionID,SessionID sessionID){
		// All three fields must match. Example: template "*,*,*" matches every session; a template
		// with sender X and "*" elsewhere matches only sessions whose sender is X.
		if(isMatching(templatedSessionID.getBeginString(),sessionID.getBeginString()) 
				&& isMatching(templatedSessionID.getSenderCompID(),sessionID.getSenderCompID())
				&& isMatching(templatedSessionID.getTargetCompID(),sessionID.getTargetCompID())){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * isMatching:(判断pattern与value是否匹配，pattern可以用通配符"*"匹配任意字符串).
	 * @param pattern
	 * @param value
	 * @return
	 */
	private boolean isMatching(String pattern, String value){
		// "*" matches any value, including null; a null pattern matches nothing; any other pattern
		// needs case-sensitive equality.
		if("*".equals(pattern) || (pattern != null && pattern.equals(value))){
			return true;
		}
		return false;
		
	}
	
	/**
	 * A null session is ignored. A session whose hangup list is null skips the hangup step.
	 */
	public void updateDependRelation( AbstractSession session ) {
		if( session == null ) {
			return;
		}
		SessionID sessionID = session.getSessionID();
		boolean isReady = session.isReady();
		// A session made from a template is not in the configured list and has no hangup list.
		if( ! isReady && hangupDependcySessionMap.get(sessionID) != null ) {
			// Each hangup session that the manager finds is stopped via setStop; IDs it cannot
			// find are skipped.
			for( SessionID hangupID : hangupDependcySessionMap.get(sessionID) ) {
				AbstractSession s = sessionManager.lookupSession(hangupID) ;
				if( s != null ) {
					log.info(new StringBuilder( "Session(" ).append(hangupID).append( ") will be closed because of session(" ).append(sessionID).append( ") has been closed" ).toString());					
					s.setStop();
				}
			}
		}
		List<SessionID> beDependOnSessionList = getBeDependOnSessionIDList(sessionID); //be-dependoned-session
		//not found beDependOnSessionList: it will be find in templated.
		if (beDependOnSessionList == null || beDependOnSessionList.size() == 0) {
			// No session depends on this one yet, so every other session's templates are tested
			// against it. Each match registers the template's owner as a real dependent through
			// addDependSessionID, so later state changes take the direct path. Example: C has
			// template "*,*,*" and new session D becomes ready; this adds C -> D and D -> [C],
			// then continues to start C. Without a match the method returns.
			boolean isMathingTemplated = false;
			for (AbstractSession theSession: sessionManager.getAllSessions()) {
				if(theSession.equals(session)){
					continue;
				}
				SessionInfo sessionInfo = theSession.getSessionInfo();
				if (sessionInfo != null) {
					List<SessionID> templateSessionIDs = sessionInfo.getTemplatedSessionIDs();
					for (SessionID templatedSessionID : templateSessionIDs) {
						if (isMatching(templatedSessionID, sessionID)) {
							//register the matched session as a real dependency
							addDependSessionID(sessionInfo.getSessionID(), sessionID,
									sessionInfo.isAndRelationOfDependSessions());
							isMathingTemplated = true;
						}
					}
				}
			}
			if(!isMathingTemplated){
				return;
			}
		}
		// Read again because the template scan above may just have created the list.
		beDependOnSessionList = getBeDependOnSessionIDList(sessionID); //be-dependoned-session
		//close or start the be-dependen session
		try {
			// For each dependent: up with OR starts it; up with AND starts it only if all its
			// direct dependencies are ready; down with OR closes it only if none is ready; down
			// with AND closes it at once. Example: A depends on B and C with AND; B going down
			// closes A; both up starts A.
			for (SessionID beDependOnSessionID : beDependOnSessionList) {
				CorrelativeOnSessionList dependOnSessionList = dependOnSessionMap.get(beDependOnSessionID);
				if (dependOnSessionList != null) {
					if( isReady ) { //up
						if( ! dependOnSessionList.isAndRelation()) { //or
							//start
							if (log.isDebugEnabled()) {
								log.debug(new StringBuilder("The Session [")
										.append(beDependOnSessionID)
										.append("] will be started because the session [").append(sessionID)
										.append("] it depended is ready!").toString());
							}
							startSession(beDependOnSessionID);
						}else{ //and
							//start
							if (dependOnSessionList.isAllDependOnSessionListStarted()) {
								if (log.isDebugEnabled()) {
									log.debug(new StringBuilder("The Session [")
											.append(beDependOnSessionID)
											.append("] will be started because All of its depended sessions are ready!").toString());
								}
								startSession(beDependOnSessionID);
							}								
						}
					}else{ //down
						//close sessions
						if( ! dependOnSessionList.isAndRelation()) { //or
							//close
							if (dependOnSessionList.isAllDependOnSessionListClose()) {
								if (log.isDebugEnabled()) {
									log.debug(new StringBuilder("The Session [")
													.append(beDependOnSessionID)
													.append("] will be closed because all of its depended sessions are not ready!").toString());
								}
								closeSession(beDependOnSessionID);
							}									
						}else{ //and
							//close
							if (log.isDebugEnabled()) {
								log.debug(new StringBuilder("The Session [")
										.append(beDependOnSessionID)
										.append("] will be closed because the session [").append(sessionID)
										.append("] it depended is not ready!").toString());
							}
							closeSession(beDependOnSessionID);
						}	
					}
				}
			}			
		} catch (ConnectionException e) {
			// A ConnectionException from a start or close ends the loop, so the remaining
			// dependents are not processed for this change; only the message is logged.
			log.warn(e.getMessage());
		}
	}

	/**
	 * Re-evaluates every configured session in configuration order. Sessions the manager cannot
	 * find arrive as null and are ignored.
	 */
	public void updateDependRelation() {
		for (SessionInfo sessionInfo : sessionInfoList) {
			SessionID sessionID = sessionInfo.getSessionID();
			this.updateDependRelation(this.sessionManager.lookupSession(sessionID));
		}
	}
	
	/**
	 * Calls ImmediateStop whether or not the session is ready; readiness only appears in the debug
	 * log. A session that cannot be found is logged and skipped.
	 */
	private void closeSession(SessionID sessionID) throws ConnectionException{
		AbstractSession session = this.sessionManager.lookupSession(sessionID);
		log.info(new StringBuilder( "The session [")
			.append(sessionID).append("]'s depend-on-session are close, try to close this session." ).toString());
		if( session == null ) {
			log.debug(new StringBuilder("The session [").append(sessionID).append("] is null." ).toString());
			return;
		}
		log.debug(new StringBuilder("session state: ").append(session.isReady()).toString() );
		if( session.isReady() )  {
			session.ImmediateStop();
		} else {
			session.ImmediateStop();
		}
	}
	
	/**
	 * Only a found, not-ready session is started. A null or already-ready session is just logged
	 * at debug level, so an already-ready dependent is not started again.
	 */
	private void startSession(SessionID sessionID) throws ConnectionException{
		AbstractSession session = this.sessionManager.lookupSession(sessionID);
		if(session == null || session.isReady()){
			if(session == null){
				if(log.isDebugEnabled()){
					log.debug(new StringBuilder( "The session [")
					.append(sessionID).append("]'s null!" ).toString());
				}
			}else if(session.isReady()) {
				if(log.isDebugEnabled()){
					log.debug(new StringBuilder( "The session [")
					.append(sessionID).append("]'s ready!" ).toString());
				}
			}
		}else{
			log.info(new StringBuilder( "The session [")
			.append(sessionID).append("]'s depend-on-session are started, then start this session." ).toString());
			session.start();	
		}

	}

	/**
	 * isShouldStart:(该Session是否可以启动).
	 * @param sessionID
	 * @return
	 */
	public boolean isShouldStart(SessionID sessionID) {
		// Reads the maps without the lock. Direct dependencies take precedence; templates are
		// consulted only when no direct dependency exists. With no entry anywhere the answer is
		// true. Example: AND over B and C with only B ready gives false; OR gives true.
		CorrelativeOnSessionList dependOnSessionList = dependOnSessionMap.get(sessionID);
		if(dependOnSessionList == null ){
			if( isTemplatedShouldStart(sessionID) ) {
				return true;
			}
			return false;
		}
		if(dependOnSessionList.getSessionList() == null || dependOnSessionList.getSessionList().size() == 0){
			if( isTemplatedShouldStart(sessionID) ) {
				return true;
			}
			return false;
		}
		//this session has depend-on-session
		if (dependOnSessionList.isAndRelation() && dependOnSessionList.isAllDependOnSessionListStarted()) {
			return true;
		} else if (!dependOnSessionList.isAndRelation() && dependOnSessionList.hasOneDependOnSessionListStarted()) {
			return true;
		}
		return false;
	}
	
	/**
	 * No templates means true. AND needs every template to match at least one session, and all
	 * matching sessions must be ready; OR needs one ready match.
	 */
	private boolean isTemplatedShouldStart(SessionID sessionID){
		CorrelativeOnSessionList templatedDependOnSessionList = templatedDependOnSessionMap.get(sessionID);
		if(templatedDependOnSessionList == null ){
			return true;
		}
		if(templatedDependOnSessionList.getSessionList() == null || templatedDependOnSessionList.getSessionList().size() == 0){
			return true;
		}
		//this session has depend-on-session
		if (templatedDependOnSessionList.isAndRelation() && templatedDependOnSessionList.isAllTemplatedOnSessionListStarted()) {
			return true;
		} else if (!templatedDependOnSessionList.isAndRelation() && templatedDependOnSessionList.hasOneTemplatedDependOnSessionListStarted()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only direct dependencies count here; template dependencies are not checked. An info line is
	 * logged whenever the answer is true.
	 */
	public boolean hasNoDependOnRelation(SessionID sessionID){
		CorrelativeOnSessionList dependOnSessionList = dependOnSessionMap.get(sessionID);
		if(dependOnSessionList == null ){
			log.info(new StringBuilder("The session [").append(sessionID).append("] has no depend-on-sessions").toString() );
			return true;
		}
		if(dependOnSessionList.getSessionList() == null || dependOnSessionList.getSessionList().size() == 0){
			log.info(new StringBuilder("The session [").append(sessionID).append("] has no depend-on-sessions").toString() );
			return true;
		}
		return false;
	}
	
	/**
	 * Inner, non-static class, so its checks use the outer sessionManager and isMatching. Holds
	 * one relation flag and an ID list without duplicates.
	 */
	class CorrelativeOnSessionList {
		boolean isAndRelation = false;
		List<SessionID> sessionList = new CopyOnWriteArrayList<SessionID>();

		public void addSessionID(SessionID sessionID) {
			// The check-then-add is not atomic by itself; the outer add methods call it while
			// holding synObj.
			if (!sessionList.contains(sessionID)) {
				this.sessionList.add(sessionID);
			}
		}

		public List<SessionID> getSessionList() {
			return this.sessionList;
		}

		public void setRelation(boolean isAndRelation) {
			this.isAndRelation = isAndRelation;
		}

		public boolean isAndRelation() {
			return isAndRelation;
		}

		/**
		 * isAllDependOnSessionListClose:(所有的Session孩子的Session均关闭).
		 * @return
		 */
		public boolean isAllDependOnSessionListClose() {
			// Sessions that cannot be found count as closed; an empty list gives true.
			for (SessionID sessionID : sessionList) {
				AbstractSession session = sessionManager.lookupSession(sessionID);
				if (session != null && session.isReady()) {
					return false;
				}
			}
			return true;
		}

		/**
		 * isAllDependOnSessionListStarted:(所有的Session孩子均已经启动).
		 * @return
		 */
		public boolean isAllDependOnSessionListStarted() {
			// Sessions that cannot be found count as not ready; an empty list gives true.
			for (SessionID sessionID : sessionList) {
				AbstractSession session = sessionManager.lookupSession(sessionID);
				if (session == null || !session.isReady()) {
					return false;
				}
			}
			return true;
		}

		/**
		 * An empty list gives false.
		 */
		public boolean hasOneDependOnSessionListStarted() {
			for (SessionID sessionID : sessionList) {
				AbstractSession session = sessionManager.lookupSession(sessionID);
				if (session != null && session.isReady()) {
					return true;
				}
			}
			return false;
		}
		/**
		 * isAllTemplatedOnSessionListStarted:(依赖的模板Session是否全已经启动).
		 * @return
		 */
		public boolean isAllTemplatedOnSessionListStarted() {
			// A template that matches no current session makes the result false; an empty list
			// gives true.
			for(SessionID templatedSessionID : sessionList){
				boolean hasMatchingSession = false;
				for(AbstractSession session:sessionManager.getAllSessions()){
					if(session == null){
						continue;
					}
					if(isMatching(templatedSessionID, session.getSessionID())){
						hasMatchingSession = true;
						if(!session.isReady()){
							return false;
						}
					}
				}
				if(!hasMatchingSession){
					return false;
				}
			}
			return true;
		}
		/**
		 * hasOneTemplatedDependOnSessionListStarted:(依赖的模板Session是否有任意一个启动).
		 * @return
		 */
		public boolean hasOneTemplatedDependOnSessionListStarted() {
			// Returns on the first ready session matching any template; an empty list or no ready
			// match gives false.
			for(SessionID templatedSessionID : sessionList){
				for(AbstractSession session:sessionManager.getAllSessions()){
					if(session == null){
						continue;
					}
					if(isMatching(templatedSessionID, session.getSessionID())){
						if(session.isReady()){
							return true;
						}
					}
				}
			}
			return false;
		}
	}
}
