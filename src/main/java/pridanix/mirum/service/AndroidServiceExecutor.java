/*
 * Runs submitted runnables on a cached thread pool owned by an Android Service that this executor
 * binds to. Until a service instance is held in _service, runnables are put on _queue and a bind
 * request is started. Once the service is held, runnables go straight to its pool and are recorded
 * in _runningTasks. execute and the bind step both synchronize on the executor, so checking
 * _service and _connecting and starting the bind happen as one step.
 */
package pridanix.mirum.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public final class AndroidServiceExecutor implements Executor
{
    public static final class AndroidService extends Service
    {
        /**
         * Every client that binds receives the same binder object.
         */
        @Override
        public IBinder onBind( final Intent intent )
        {
            return _binder;
        }

        public class Binder extends android.os.Binder
        {

        }

        public void execute( final Runnable command )
        {
            _executor.execute( command );
        }

        /**
         * A cached pool creates threads as needed and reuses idle ones, so commands run
         * concurrently with no fixed thread limit.
         */
        private Executor _executor = Executors.newCachedThreadPool();
        private Binder   _binder;
    }

    public synchronized void execute( final Runnable runnable )
    {
        if( _service != null )
        {
            _runningTasks.add( runnable );
            _service.execute( runnable );
        }
        else
        {
            _queue.add( runnable );
            // While _connecting is set, further calls during a pending bind only queue their
            // runnable and issue no new bind request.
            if( !_connecting ) connectToAndroidService();
        }
    }

    private synchronized void connectToAndroidService()
    {
        if( _service == null )
        {
            final Intent adobeServiceInstance = new Intent( _context, AndroidService.class );
            // On failure the exception is thrown before _connecting is set, so the next execute
            // tries to bind again.
            if( !_context.bindService( adobeServiceInstance, _serviceConnection, Context.BIND_AUTO_CREATE ) )
                throw  new IllegalStateException( "Unable to bind to background service!" );

            _connecting = true;
        }
    }

    private Set<Runnable>             _runningTasks;
    private AndroidService            _service;
    private BlockingQueue<Runnable>   _queue = new LinkedBlockingQueue<Runnable>();
    private Context                   _context;
    private boolean                   _connecting;
    private ServiceConnection         _serviceConnection;
}
