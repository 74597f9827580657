/*
 * Connects DependSessionManager to session lifecycle events. setApplication builds the manager
 * from the configured session list (or an empty one) and hands it the session manager; it must run
 * before any other hook. beforeSessionStart and beforeSessionReady veto the step by throwing
 * NotContinueProcess when isShouldStart is false. beforeSessionReady also calls setStop before
 * throwing. afterSessionStateChanged passes every readiness change to updateDependRelation, which
 * starts or closes dependents.
 */
package imix.internal.plugin.dependency;

import imix.internal.Application;
import imix.internal.IMIXLog;
import imix.internal.plugin.EventPlugin;
import imix.internal.plugin.NotContinueProcess;
import imix.internal.session.AbstractSession;
import imix.internal.session.SessionEvent;

public class SessionDependency implements EventPlugin{
	private static final String NAME = "SessionDependency";
	
	DependSessionManager dependSessionManager;
	Application application;
	IMIXLog log;

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void setApplication( Application application ) {
		this.application = application;
		// The logger must exist before the manager is built, because the manager keeps it and logs
		// through it.
		log = application.getLogFactory().getLogger(NAME);
		if( application.getConfig() != null ) {
			dependSessionManager = new DependSessionManager(application.getConfig().getSessionInfoList(), log);
		} else {
			dependSessionManager = new DependSessionManager(null, log);
		}
		dependSessionManager.setSessionManager(application.getSessionManager());
	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	@Override
	public void beforeSessionStart( AbstractSession session ) throws NotContinueProcess {
		boolean isShouldStart = dependSessionManager.isShouldStart(session.getSessionID() );
		if( isShouldStart )return;
		if(log.isDebugEnabled()){
			log.debug( "session dependency fail before session ready!" );
		}
		throw new NotContinueProcess();
	}

	@Override
	public void afterBindConnection(AbstractSession session) {
	}

	@Override
	public void beforeSessionReady( AbstractSession session  ) throws NotContinueProcess{
		boolean isShouldStart = dependSessionManager.isShouldStart(session.getSessionID() );
		if( isShouldStart )return;
		if(log.isDebugEnabled()){
			log.debug( "session dependency fail before session ready!, and setStop" );
		}
		// Marks the session stopped before the veto, so it does not stay half-started while its
		// dependencies are not ready.
		session.setStop();
		throw new NotContinueProcess();
	}

	@Override
	public void afterSessionStateChanged( AbstractSession session  ) {
		if(  log.isDebugEnabled() ) {
			log.debug(new StringBuilder(  "session dependency may change, caused by session state change to ["  )
				.append( session.isReady() ).append( "] " )
				.append( session.getSessionID() ).toString() );
		}
		// Runs for both up and down changes; the manager reads isReady itself to choose between
		// starting and closing dependents.
		dependSessionManager.updateDependRelation(session);
	}

	@Override
	public void listener_onEvent( SessionEvent sessionEvent ) {
	}

	public void afterSessionReady( AbstractSession session ) {
	}
}
